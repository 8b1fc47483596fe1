// Stand-in for the iielse ImageViewer library (not served by any registry): viewer settings.
package com.github.iielse.imageviewer.utils

object Config {
    /** Vertical offset of the transition (status bar height). */
    var TRANSITION_OFFSET_Y = 0
}
