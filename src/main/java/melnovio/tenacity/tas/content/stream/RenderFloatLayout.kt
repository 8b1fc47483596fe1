/*
 * Hosts a small floating window that can be dragged around this layout and snaps to a side edge
 * when released. floatRect holds the window's bounds in this layout's coordinates and is kept in
 * step with the container's translation. On ACTION_DOWN, onInterceptTouchEvent checks whether the
 * touch lands inside the window and, if so, takes over the gesture. onTouchEvent then feeds the
 * GestureDetector, which drags on scroll and reports taps to the listener. On ACTION_UP an
 * animation slides the window to the left or right edge and keeps it clear of the top and bottom.
 */
package melnovio.tenacity.tas.content.stream

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import melnovio.tenacity.tas.R
import core.getDp
import core.printInfo
import core.screenHeight
import core.screenWidth

class RenderFloatLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * The window is 30% of the screen width, so a 1080px-wide screen gives 324px.
     */
    private val windowWidth by lazy { screenWidth * 0.3f }
    /**
     * Follows the screen's aspect ratio scaled by 0.8; on a 1080x2400 screen this is 324 * 0.8 *
     * 2400 / 1080 = 576px.
     */
    private val windowHeight by lazy { windowWidth * 0.8f * screenHeight / screenWidth }

    /**
     * Inflated on first access and added as a child at that moment with the window size.
     */
    private val container by lazy {
        LayoutInflater.from(context)
            .inflate(R.layout.render_float_layout, this, false)
            .apply { addView(this, ViewGroup.LayoutParams(windowWidth.toInt(), windowHeight.toInt())) } as ConstraintLayout
    }

    private val textureViewParent by lazy { container.findViewById<FrameLayout>(R.id.textureViewParent) }

    /**
     * Starts at the origin with the window size; onSizeChanged uses exactly this value to tell
     * that the window has never moved.
     */
    private val floatRect = RectF(0f, 0f, windowWidth, windowHeight)

    /**
     * Null means no decision yet for the current gesture; true or false records whether the
     * gesture began on the window.
     */
    private var touched: Boolean? = null

    private val protectEdgeY = getDp(50)

    private val switchSlopX = getDp(30)

    /**
     * False means the window rests on the right edge, true on the left.
     */
    private var floatStickyLeft = false

    private var edgeAnimator: ValueAnimator? = null

    private var callback: ((View) -> Unit)? = null

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            processMovingFloatView(distanceX, distanceY)
            return true
        }

        override fun onDown(e: MotionEvent): Boolean {
            // Returning false for touches outside the window makes the detector ignore the rest of
            // that gesture.
            return isTouchingFloatView(e)
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            containerClicked()
            return true
        }
    })

    fun attachContentView(content: View) {
        (content.parent as? ViewGroup)?.removeView(content)
        textureViewParent.addView(content)
    }

    private fun containerClicked() {
        printInfo { "UnitRenderFloat containerClicked" }
        callback?.invoke(this)
    }

    fun setTapListener(listener: (View) -> Unit) {
        callback = listener
    }

    private fun isTouchingFloatView(event: MotionEvent): Boolean {
        if (container.visibility != View.VISIBLE) return false
        // Bounds are inclusive and read from floatRect, not from the view.
        return event.x >= floatRect.left && event.x <= floatRect.right &&
                event.y >= floatRect.top && event.y <= floatRect.bottom
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Only the untouched initial window is moved: to the right edge, vertically centered
        if (floatRect.left != 0f || floatRect.right != windowWidth || floatRect.top != 0f || floatRect.bottom != windowHeight) return
        // Sets left to width - windowWidth and centres the window vertically; with width 1080 and
        // windowWidth 324, left becomes 0 - (324 - 1080) = 756.
        processMovingFloatView(windowWidth - width, (windowHeight - height) / 2)
    }

    private fun processMovingFloatView(distanceX: Float, distanceY: Float) {
        // Scroll distances are old minus new position, so they are subtracted to follow the
        // finger.
        floatRect.left -= distanceX
        floatRect.right -= distanceX
        floatRect.top -= distanceY
        floatRect.bottom -= distanceY
        container.translationX = floatRect.left
        container.translationY = floatRect.top
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touched = isTouchingFloatView(ev)
            }

            MotionEvent.ACTION_MOVE -> {
                if (touched == null) touched = isTouchingFloatView(ev)
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                touched = null
            }
        }
        // True intercepts so the rest of the gesture reaches onTouchEvent, and false leaves it to
        // the children.
        return touched ?: super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            slidingToEdge()
        }
        return gestureDetector.onTouchEvent(event)
    }

    private fun slidingToEdge() {
        releaseEdgeAnimator()
        val targetX = floatRect.left.let {
            // A window on the left flips right once its left edge is dragged 30dp or more away. A
            // window on the right flips left unless it stays within 30dp of the right edge.
            if (floatStickyLeft && floatRect.left < switchSlopX) {
                0f
            } else if (floatStickyLeft && floatRect.left >= switchSlopX) {
                floatStickyLeft = false
                width - windowWidth
            } else if (!floatStickyLeft && floatRect.left > width - windowWidth - switchSlopX) {
                width - windowWidth
            } else {
                floatStickyLeft = true
                0f
            }
        }
        val targetY = (0 + protectEdgeY).toFloat().let {
            // Keeps the window at least 50dp from the top and bottom edges; otherwise its vertical
            // position is unchanged.
            if (floatRect.top < protectEdgeY + 0) {
                protectEdgeY + 0f
            } else if (floatRect.bottom > height - protectEdgeY) {
                height - windowHeight - protectEdgeY
            } else {
                floatRect.top
            }
        }
        // The start point is captured before the animation begins.
        val finalXPosition = floatRect.left
        val finalYPosition = floatRect.top
        // Animated value runs from 1 to 0, moving from the current position to the target
        edgeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f).apply {
            interpolator = DecelerateInterpolator(2f)
            duration = 300
            addUpdateListener {
                it.animatedValue
                    .let { animatedValue -> if (animatedValue is Float) animatedValue else null }
                    ?.let { animatedFraction ->
                        container.translationX = targetX + (finalXPosition - targetX) * animatedFraction
                        // floatRect is updated each frame, so hit tests follow the moving window.
                        floatRect.left = container.translationX
                        floatRect.right = floatRect.left + windowWidth
                        container.translationY = targetY + (finalYPosition - targetY) * animatedFraction
                        floatRect.top = container.translationY
                        floatRect.bottom = floatRect.top + windowHeight
                    }
            }
            start()
        }
    }

    private fun releaseEdgeAnimator() {
        // Stops a running snap at its last frame, so the new one starts from where the window is.
        edgeAnimator?.cancel()
    }
}
