// Stand-in for SVGAPlayer-Android (not served by any registry): fetches an animation file from its
// URL on a background thread (java.net) and reports onComplete / onError on the main thread. The
// file is not parsed: an empty or unreadable download is an error.
package com.opensource.svgaplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URL
import kotlin.concurrent.thread

class SVGAParser(context: Context?) {

    interface ParseCompletion {
        fun onComplete(videoItem: SVGAVideoEntity)
        fun onError()
    }

    private var context: Context? = context?.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun decodeFromURL(url: URL, callback: ParseCompletion?) {
        thread(name = "SVGAParser", isDaemon = true) {
            val bytes = try {
                url.openStream().use { it.readBytes() }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            mainHandler.post {
                if (bytes != null && bytes.isNotEmpty()) {
                    callback?.onComplete(SVGAVideoEntity(bytes))
                } else {
                    callback?.onError()
                }
            }
        }
    }

    companion object {
        private val shared = SVGAParser(null)

        @JvmStatic
        fun shareParser(): SVGAParser = shared
    }
}
