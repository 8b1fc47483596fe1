// Stand-in for the iielse ImageViewer library (not served by any registry): the items the viewer shows.
package com.github.iielse.imageviewer.core

interface DataProvider {
    /** The items, in page order. */
    fun loadInitial(): List<Photo>

    /** The item shown first. */
    fun initial(): Photo
}
