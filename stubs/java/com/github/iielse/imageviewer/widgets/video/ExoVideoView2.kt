// Stand-in for the iielse ImageViewer library (not served by any registry; the real widget plays
// through ExoPlayer): a VideoView that plays the URL given to prepare when resumed.
package com.github.iielse.imageviewer.widgets.video

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.VideoView

class ExoVideoView2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    VideoView(context, attrs) {

    fun prepare(url: String) {
        setVideoURI(Uri.parse(url))
    }

    override fun resume() {
        start()
    }
}
