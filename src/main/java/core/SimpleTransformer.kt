package core

import android.os.Looper
import android.view.View
import android.widget.ImageView

import com.github.iielse.imageviewer.core.Transformer

@Suppress("MemberVisibilityCanBePrivate")
class SimpleTransformer : Transformer {
    override fun getView(key: Long): ImageView? {
        return provide(key)
    }

    companion object {
        private val transition = HashMap<ImageView, Long>()
        fun put(photoId: Long, imageView: ImageView) {
            // The map is not synchronized, so registration is restricted to the main thread.
            require(Looper.getMainLooper() == Looper.myLooper())
            // Only attached views are tracked; detaching removes the entry so the map does not
            // keep views of closed screens.
            if (!imageView.isAttachedToWindow) return
            imageView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                }

                override fun onViewDetachedFromWindow(view: View) {
                    transition.remove(imageView)
                    imageView.removeOnAttachStateChangeListener(this)
                }
            })
            transition[imageView] = photoId
        }

        private fun provide(photoId: Long): ImageView? {
            // Linear scan; if several views share one id, whichever the hash order yields first is
            // returned.
            for (view in transition.keys) transition[view]?.takeIf { it == photoId }?.let { return view }
            return null
        }
    }
}
