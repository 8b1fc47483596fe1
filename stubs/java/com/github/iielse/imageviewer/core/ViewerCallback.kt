// Stand-in for the iielse ImageViewer library (not served by any registry): viewer events.
package com.github.iielse.imageviewer.core

import androidx.recyclerview.widget.RecyclerView

interface ViewerCallback {
    fun onPageSelected(position: Int, viewHolder: RecyclerView.ViewHolder) {}
}
