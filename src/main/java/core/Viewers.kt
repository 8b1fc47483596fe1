/*
 * Opens a full-screen image and video viewer from a thumbnail ImageView. Single-URL calls are
 * wrapped into a one-item list, and every entry point ends in the list overload. That overload
 * stops while StreamController reports a status or when the list is empty. Otherwise it registers
 * the thumbnail with SimpleTransformer under the item's id and builds the viewer with shared,
 * lazily created loader and transformer instances.
 */
package core

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import melnovio.tenacity.tas.content.stream.StreamController
import com.github.iielse.imageviewer.ImageViewerBuilder
import com.github.iielse.imageviewer.core.SimpleDataProvider
import com.github.iielse.imageviewer.core.ViewerCallback
import com.github.iielse.imageviewer.viewholders.VideoViewHolder
import com.github.iielse.imageviewer.widgets.video.ExoVideoView2
import melnovio.tenacity.tas.R

/**
 * Created on first use and reused by every viewer opened here.
 */
private val simpleImageLoader by lazy { SimpleImageLoader() }

val simpleTransformer by lazy { SimpleTransformer() }

fun displayViewer(view: ImageView, url: String?, video: Boolean) {
    // A null or empty URL opens nothing.
    if (url.isNullOrEmpty()) {
        return
    }
    val photo = ImageViewerPhoto(url, video)
    displayViewer(view, photo, listOf(photo))
}

/**
 * JvmName stops this extension from compiling to the same JVM signature as the top-level
 * displayViewer that takes an ImageView first.
 */
@JvmName("displayViewerOf")
fun ImageView.displayViewer(url: String?, video: Boolean) = displayViewer(this, url, video)

@JvmName("displayViewerListOf")
fun ImageView.displayViewer(data: ImageViewerPhoto, dataList: List<ImageViewerPhoto>) = displayViewer(this, data, dataList)

fun displayViewer(view: ImageView, data: ImageViewerPhoto, dataList: List<ImageViewerPhoto>) {
    // While StreamController.currentStatus is non-null, a tip is shown and the viewer does not open.
    StreamController.currentStatus?.let {
        tip("通话中")
        return
    }
    //必须有数据
    if (dataList.isEmpty()) {
        return
    }
    val context = view.context
    //数据
    val dataProvider = SimpleDataProvider(data, dataList)
    //过渡动画
    SimpleTransformer.put(data.id(), view)
    ImageViewerBuilder(context, simpleImageLoader, dataProvider, simpleTransformer).apply {
        setViewerCallback(object : ViewerCallback {
            // When the selected page holds a VideoViewHolder, its player view is resumed. Image
            // pages are left untouched.
            override fun onPageSelected(position: Int, viewHolder: RecyclerView.ViewHolder) {
                if (viewHolder is VideoViewHolder) {
                    val videoView = viewHolder.itemView.findViewById<ExoVideoView2>(R.id.videoView)
                    videoView.resume()
                }
            }
        })
        // The builder is fully configured inside apply before show() is called, and the viewer
        // uses FullScreenImageViewerDialogFragment.factory.
        setViewerFactory(FullScreenImageViewerDialogFragment.factory)
    }.show()
}
