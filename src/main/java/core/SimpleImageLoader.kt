/*
 * Implements the image viewer's ImageLoader, drawing each page from the url carried by an
 * ImageViewerPhoto: pictures through asyncLoadOriginal, videos through ExoVideoView2.prepare.
 */
package core

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.github.iielse.imageviewer.core.ImageLoader
import com.github.iielse.imageviewer.core.Photo
import com.github.iielse.imageviewer.widgets.video.ExoVideoView2

/**
 * Loads the viewer's pages: photos at their original size through Glide, videos by URL.
 */
class SimpleImageLoader : ImageLoader {
    override fun load(view: ImageView, data: Photo, viewHolder: RecyclerView.ViewHolder) {
        // A Photo of any other type passes a null url here.
        view.asyncLoadOriginal((data as? ImageViewerPhoto)?.url)
    }

    /**
     * For any other Photo type the video view is not prepared at all.
     */
    override fun load(exoVideoView: ExoVideoView2, data: Photo, viewHolder: RecyclerView.ViewHolder) {
        (data as? ImageViewerPhoto)?.url?.let { exoVideoView.prepare(it) }
    }
}
