/*
 * Sizes an ImageView for a media preview, shows it and starts loading it. The local variant reads
 * the real size from the file, and the chat variant takes a size sent with the message. Both clamp
 * the size with adjustDimensions between mediaMinDimension and mediaMaxDimension. Both write the
 * result into the layout params and pass the same size to asyncLoad.
 */
package core

import android.view.View
import android.widget.ImageView

import melnovio.tenacity.tas.content.chat.adjustDimensions

fun displayViewerByLocalMediaMessage(view: ImageView, path: String, video: Boolean) {
    val originalWidth: Int
    val originalHeight: Int
    if (video) {
        val videoDetails = getVideoDetails(path)
        originalWidth = videoDetails.first
        originalHeight = videoDetails.second
    } else {
        val imageDetails = getImageDetails(path)
        originalWidth = imageDetails.first
        originalHeight = imageDetails.second
    }
    // Float division keeps the aspect ratio exact, so 1920x1080 gives about 1.78 rather than 1.
    val originalRatio = originalWidth.toFloat() / originalHeight
    //Adjust dimensions to match requirements
    val (newWidth, newHeight) = adjustDimensions(mediaMaxDimension, mediaMinDimension, originalWidth, originalHeight, originalRatio)
    val layoutParams = view.layoutParams
    with (layoutParams) {
        width = newWidth
        height = newHeight
    }
    // Assigning the params back makes the view lay out again at the new size.
    view.layoutParams = layoutParams
    view.asyncLoad(path, newWidth, newHeight, origin = true)
    view.visibility = View.VISIBLE
}

fun displayViewerByChatMediaMessage(view: ImageView, url: String, remoteWidth: Int?, remoteHeight: Int?, video: Boolean) {
    // If a side is missing it falls back to the minimum dimension, so a message with no size gets
    // a square preview.
    val width = remoteWidth ?: mediaMinDimension
    val height = remoteHeight ?: mediaMinDimension
    val ratio = width.toFloat() / height
    //Adjust dimensions to match requirements
    val (newWidth, newHeight) = adjustDimensions(mediaMaxDimension, mediaMinDimension, width, height, ratio)
    val layoutParams = view.layoutParams
    with (layoutParams) {
        this.width = newWidth
        this.height = newHeight
    }
    view.layoutParams = layoutParams
    // Local media always passes origin = true; here only video does.
    view.asyncLoad(url, newWidth, newHeight, origin = video)
    view.setupClickListener {
        displayViewer(view, url, video)
    }
    view.visibility = View.VISIBLE
}
