// Stand-in for the iielse ImageViewer library (not served by any registry): a photo page.
package com.github.iielse.imageviewer.viewholders

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class PhotoViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)
