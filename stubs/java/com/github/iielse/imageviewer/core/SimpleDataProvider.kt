// Stand-in for the iielse ImageViewer library (not served by any registry): a fixed list of items.
package com.github.iielse.imageviewer.core

class SimpleDataProvider(private val initial: Photo, private val list: List<Photo>) : DataProvider {
    override fun loadInitial(): List<Photo> = list

    override fun initial(): Photo = initial
}
