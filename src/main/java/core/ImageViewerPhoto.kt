/*
 * Presents a media URL to the image viewer as a Photo, typed 3 for video and 1 otherwise.
 */
package core

import com.github.iielse.imageviewer.core.Photo

class ImageViewerPhoto(
    val url: String,
    val video: Boolean
) : Photo {
    override fun id() = url.hashCode().toLong()
    override fun itemType() = if (video) 3 else 1
}
