// Stand-in for the iielse ImageViewer library (not served by any registry): an item of the viewer.
// itemType 3 is a video page, anything else a photo page.
package com.github.iielse.imageviewer.core

interface Photo {
    fun id(): Long
    fun itemType(): Int
}
