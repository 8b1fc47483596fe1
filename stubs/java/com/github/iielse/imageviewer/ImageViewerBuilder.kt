// Stand-in for the iielse ImageViewer library (not served by any registry): shows the items of a
// DataProvider in an ImageViewerDialogFragment on the FragmentActivity of the context.
package com.github.iielse.imageviewer

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity
import com.github.iielse.imageviewer.core.DataProvider
import com.github.iielse.imageviewer.core.ImageLoader
import com.github.iielse.imageviewer.core.Transformer
import com.github.iielse.imageviewer.core.ViewerCallback

class ImageViewerBuilder(
    private val context: Context,
    private val imageLoader: ImageLoader,
    private val dataProvider: DataProvider,
    private val transformer: Transformer,
) {
    private var viewerCallback: ViewerCallback? = null
    private var factory: ImageViewerDialogFragment.Factory = object : ImageViewerDialogFragment.Factory {
        override fun build() = ImageViewerDialogFragment()
    }

    fun setViewerCallback(callback: ViewerCallback?) {
        viewerCallback = callback
    }

    fun setViewerFactory(factory: ImageViewerDialogFragment.Factory) {
        this.factory = factory
    }

    /** Does nothing when the context belongs to no FragmentActivity. */
    fun show() {
        var ctx: Context? = context
        while (ctx !is FragmentActivity && ctx is ContextWrapper) ctx = ctx.baseContext
        val activity = ctx as? FragmentActivity ?: return
        // The transformer is stored but the viewer here never reads it, while the library asks it
        // for the thumbnail view a page opens from and closes to.
        ViewerComponents.current = ViewerComponents(imageLoader, dataProvider, transformer, viewerCallback)
        factory.build().show(activity.supportFragmentManager, "ImageViewerDialogFragment")
    }
}

/** What the open viewer shows; a fragment re-created without it closes itself. */
internal class ViewerComponents(
    val imageLoader: ImageLoader,
    val dataProvider: DataProvider,
    val transformer: Transformer,
    val viewerCallback: ViewerCallback?,
) {
    companion object {
        var current: ViewerComponents? = null
    }
}
