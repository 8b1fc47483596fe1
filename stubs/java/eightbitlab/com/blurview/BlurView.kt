// Stand-in for BlurView 2.0.x (not served by any registry): a FrameLayout that keeps the blur
// settings it is given and draws its overlay colour under its children. The content behind it is
// not blurred.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

class BlurView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private var blurRoot: ViewGroup? = null
    private var algorithm: BlurAlgorithm? = null
    private var frameClearDrawable: Drawable? = null
    private var blurRadius = 16f
    private var overlayColor = Color.TRANSPARENT

    private val facade = object : BlurViewFacade {
        override fun setFrameClearDrawable(frameClearDrawable: Drawable?): BlurViewFacade {
            this@BlurView.frameClearDrawable = frameClearDrawable
            invalidate()
            return this
        }

        override fun setBlurRadius(radius: Float): BlurViewFacade {
            // The radius is only stored and nothing here reads it, while BlurView uses it to blur
            // the content behind it on the next draw.
            blurRadius = radius
            invalidate()
            return this
        }
    }

    fun setupWith(rootView: ViewGroup, algorithm: BlurAlgorithm): BlurViewFacade {
        this.algorithm?.destroy()
        blurRoot = rootView
        this.algorithm = algorithm
        return facade
    }

    fun setOverlayColor(overlayColor: Int): BlurViewFacade {
        this.overlayColor = overlayColor
        invalidate()
        return facade
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.drawColor(overlayColor)
        super.dispatchDraw(canvas)
    }
}
