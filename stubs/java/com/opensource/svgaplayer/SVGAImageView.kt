// Stand-in for SVGAPlayer-Android (not served by any registry): an ImageView that "plays" the
// video item it is given: startAnimation reports onFinished to the callback after PLAY_MILLIS,
// stopAnimation (or leaving the window) cancels that. No frames are drawn.
package com.opensource.svgaplayer

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class SVGAImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImageView(context, attrs, defStyleAttr) {

    var callback: SVGACallback? = null
    private var videoItem: SVGAVideoEntity? = null

    private val finish = Runnable {
        callback?.onFinished()
    }

    fun setVideoItem(videoItem: SVGAVideoEntity?) {
        this.videoItem = videoItem
    }

    /**
     * Only onFinished is ever reported here, once after PLAY_MILLIS; the SVGAPlayer-Android view
     * also calls onStep on each frame while it plays.
     */
    fun startAnimation() {
        removeCallbacks(finish)
        if (videoItem == null) return
        postDelayed(finish, PLAY_MILLIS)
    }

    fun stopAnimation(clear: Boolean) {
        removeCallbacks(finish)
        if (clear) {
            videoItem = null
            setImageDrawable(null)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation(true)
    }

    companion object {
        const val PLAY_MILLIS = 1_000L
    }
}
