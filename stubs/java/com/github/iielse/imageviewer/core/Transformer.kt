// Stand-in for the iielse ImageViewer library (not served by any registry): gives the view a photo
// opens from (used for the enter/exit transition, which the stand-in viewer does not animate).
package com.github.iielse.imageviewer.core

import android.widget.ImageView

interface Transformer {
    fun getView(key: Long): ImageView?
}
