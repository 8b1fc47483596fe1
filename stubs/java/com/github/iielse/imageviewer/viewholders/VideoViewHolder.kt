// Stand-in for the iielse ImageViewer library (not served by any registry): a video page; its
// ExoVideoView2 has the id R.id.videoView.
package com.github.iielse.imageviewer.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.github.iielse.imageviewer.widgets.video.ExoVideoView2

class VideoViewHolder(itemView: View, val videoView: ExoVideoView2) : RecyclerView.ViewHolder(itemView)
