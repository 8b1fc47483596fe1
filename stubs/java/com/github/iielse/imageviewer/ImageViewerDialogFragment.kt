// Stand-in for the iielse ImageViewer library (not served by any registry): a full-screen dialog
// with one page per item (ViewPager2): photos in an ImageView, videos in an ExoVideoView2, each
// loaded by the builder's ImageLoader. A tap on a page closes it. No transition animation.
package com.github.iielse.imageviewer

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.github.iielse.imageviewer.core.Photo
import com.github.iielse.imageviewer.viewholders.PhotoViewHolder
import com.github.iielse.imageviewer.viewholders.VideoViewHolder
import com.github.iielse.imageviewer.widgets.video.ExoVideoView2

open class ImageViewerDialogFragment : DialogFragment() {

    interface Factory {
        fun build(): ImageViewerDialogFragment
    }

    private var components: ViewerComponents? = null
    private var pager: ViewPager2? = null

    private val pageCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            dispatchPageSelected(position)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        components = ViewerComponents.current
        if (components == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ViewPager2(inflater.context).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val components = components ?: return
        // Only the first load is used: the library's DataProvider can also page in more items
        // through loadBefore and loadAfter, which this stub never calls, so the pager holds
        // exactly the list loadInitial returns.
        val items = components.dataProvider.loadInitial()
        val pager = view as ViewPager2
        this.pager = pager
        pager.adapter = PageAdapter(components, items)
        val start = items.indexOfFirst { it.id() == components.dataProvider.initial().id() }.coerceAtLeast(0)
        pager.setCurrentItem(start, false)
        pager.registerOnPageChangeCallback(pageCallback)
        // The first page counts as selected once it is laid out.
        pager.post { dispatchPageSelected(pager.currentItem) }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { setWindow(it) }
    }

    /** Makes the dialog window full screen and black. */
    open fun setWindow(win: Window) {
        win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        win.setBackgroundDrawable(ColorDrawable(Color.BLACK))
    }

    override fun onDestroyView() {
        pager?.unregisterOnPageChangeCallback(pageCallback)
        pager = null
        super.onDestroyView()
    }

    private fun dispatchPageSelected(position: Int) {
        val recycler = pager?.getChildAt(0) as? RecyclerView ?: return
        val holder = recycler.findViewHolderForAdapterPosition(position) ?: return
        // Only onPageSelected reaches the callback here, while the library also reports init,
        // scrolling and release to a ViewerCallback.
        components?.viewerCallback?.onPageSelected(position, holder)
    }

    private inner class PageAdapter(
        private val components: ViewerComponents,
        private val items: List<Photo>,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int) = items[position].itemType()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val matchParent = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Every type but video gets a plain ImageView here, without the pinch zoom of the
            // library's photo pages or the large-image view it uses for subsampling items.
            val holder = if (viewType == VIDEO) {
                val videoView = ExoVideoView2(parent.context).apply { id = R.id.videoView }
                val frame = FrameLayout(parent.context).apply {
                    layoutParams = matchParent
                    addView(videoView, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                }
                VideoViewHolder(frame, videoView)
            } else {
                PhotoViewHolder(ImageView(parent.context).apply {
                    layoutParams = matchParent
                    scaleType = ImageView.ScaleType.FIT_CENTER
                })
            }
            holder.itemView.setOnClickListener { dismissAllowingStateLoss() }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            when (holder) {
                is VideoViewHolder -> components.imageLoader.load(holder.videoView, item, holder)
                is PhotoViewHolder -> components.imageLoader.load(holder.imageView, item, holder)
            }
        }
    }

    private companion object {
        const val VIDEO = 3
    }
}
