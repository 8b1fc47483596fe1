/*
 * Shows a draggable floating call window inside a full-size frame. The window is a fixed-size
 * container 30% of the screen width wide, holding either the remote video surface or an audio
 * icon, plus a running call timer. On attach, observers of StreamController's LiveData switch
 * between video and audio, restart the timer and tear everything down when the call ends. Touches
 * inside the window go to a GestureDetector: scrolls move the window, a confirmed tap returns to
 * the full stream screen, and lifting the finger animates the window to a side edge. floatRect
 * must always match the container's translation because hit testing reads it.
 */
package melnovio.tenacity.tas.content.stream

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.StreamStatus
import core.connectingTimeString
import core.dp
import core.lifecycleOwner
import core.printInfo
import core.screenHeight
import core.screenWidth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RenderFloatLayoutOutSide @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Null means no gesture has been decided yet. It is set on the first DOWN or MOVE, so a drag
     * that starts outside the window is never taken over mid-gesture, and it is cleared on UP or
     * CANCEL.
     */
    private var touched: Boolean? = null
    private var senderUserId: Int? = null
    private var status: StreamStatus? = null
    /**
     * Records the side the window last snapped to, so slidingToEdge can tell whether a drag
     * crossed switchSlopX and should flip the window to the other edge.
     */
    private var floatStickyLeft: Boolean = false
    private var edgeAnimator: ValueAnimator? = null
    private var timeGoTask: Job? = null
    private var callback: ((View) -> Unit)? = null

    private val container by lazy {
        LayoutInflater.from(context).inflate(R.layout.render_float_layout_out_side, this, false)
            .also { addView(it, ViewGroup.LayoutParams(windowWidth.toInt(), windowHeight.toInt())) } as ConstraintLayout
    }

    private val audioImage by lazy { container.findViewById<ImageView>(R.id.audioImage) }

    private val linkedTime by lazy { container.findViewById<TextView>(R.id.linkedTime) }

    private val textureViewParent by lazy { container.findViewById<FrameLayout>(R.id.textureViewParent) }

    private val windowWidth: Float by lazy { 0.3f * screenWidth }
    /**
     * Keeps the screen's aspect ratio scaled by 0.8; for example, on a 1080x1920 screen the width
     * is 324 and the height is 0.8*324*1920/1080, about 460.8.
     */
    private val windowHeight: Float by lazy { 0.8f * windowWidth * screenHeight / screenWidth }
    /**
     * Holds the window bounds in this layout's coordinates, starting at the top-left corner; every
     * move must update it together with the container translation.
     */
    private val floatRect = RectF(0F, 0F, windowWidth, windowHeight)
    private val protectEdgeY: Int = 50.dp
    private val switchSlopX: Int = 30.dp
    private val delayAttach = 666
    /**
     * Runs delayAttach on the main thread: it shows the layout and moves the shared remote render
     * view out of any current parent into textureViewParent, because a view can have only one
     * parent.
     */
    private val viewHandler: Handler by lazy {
        Handler(
            Looper.getMainLooper(),
            Handler.Callback {
                if (it.what == delayAttach) {
                    visibility = View.VISIBLE
                    val renderRemote = StreamController.renderRemote
                    (renderRemote.parent as? ViewGroup)?.removeView(renderRemote)
                    textureViewParent.addView(renderRemote)
                }
                true
            })
    }
    private val mGestureDetector: GestureDetector

    private fun containerClicked() {
        printInfo { "Stream window mode recover to full window" }
        AtvStream.start()
    }

    init {
        // The lazy inflation has already added the container, so detach it before adding it again
        (container.parent as? ViewGroup)?.removeView(container)
        addView(container, ViewGroup.LayoutParams(windowWidth.toInt(), windowHeight.toInt()))
        mGestureDetector =
            GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent): Boolean = isTouchingFloatView(e)
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    containerClicked()
                    return true
                }

                override fun onScroll(
                    e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float
                ): Boolean {
                    processMovingFloatView(distanceX, distanceY)
                    return true
                }
            })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isInEditMode) return
        // Drops any pending message so that attaching again does not queue a second move; the
        // layout stays invisible until the message fires 666 ms later.
        viewHandler.removeMessages(delayAttach)
        viewHandler.sendEmptyMessageDelayed(delayAttach, 666)
        visibility = INVISIBLE
        StreamController.streamStatus.observe(lifecycleOwner) { newStatus ->
            status = newStatus
            senderUserId = newStatus?.memberId
            // Either a null status or STREAM_STATUS_NONE counts as the call having ended.
            if (newStatus?.callStatus == STREAM_STATUS_NONE || newStatus?.callStatus == null) {
                printInfo { "RenderFloatLayoutOutSide 结束" }
                releaseAll()
            }
        }

        StreamController.connectingStatus.observe(lifecycleOwner) { newStatus ->
            linkedTime.text = newStatus?.callTime?.connectingTimeString
            val callTime = newStatus?.callTime
            // Each update cancels the old ticker; for a positive callTime it starts a new one that
            // adds 480 every 480 ms delay, so 10000 becomes 10480, then 10960.
            timeGoTask?.cancel()
            if (callTime != null && callTime > 0) {
                var timeSpend: Long = callTime
                val delayTime = 480L
                timeGoTask = lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                    delay(delayTime)
                    while (true) {
                        timeSpend += delayTime
                        linkedTime.text = timeSpend.connectingTimeString
                        delay(delayTime)
                    }
                }
            }
        }

        StreamController.inviteStatus.observe(lifecycleOwner) { newStatus ->
            textureViewParent.visibility = if (newStatus?.callType == STREAM_CALL_TYPE_VIDEO) View.VISIBLE else View.GONE
            audioImage.visibility = if (newStatus?.callType == STREAM_CALL_TYPE_AUDIO) View.VISIBLE else View.GONE
        }

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewHandler.removeMessages(delayAttach)
        // Removes the remote render view so that it can be given a new parent on the next attach.
        textureViewParent.removeAllViews()
    }

    private fun isTouchingFloatView(event: MotionEvent): Boolean = container.visibility == View.VISIBLE
            && event.x >= floatRect.left && event.x <= floatRect.right
            && event.y >= floatRect.top && event.y <= floatRect.bottom

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Places the window only while floatRect is still at its origin; the negative distances
        // move it to the right edge and centre it vertically, so with width 1080 and windowWidth
        // 324 the left edge moves to 756.
        if (floatRect.left == 0F && floatRect.right == windowWidth && floatRect.top == 0F && floatRect.bottom == windowHeight) processMovingFloatView(
            windowWidth - width, (windowHeight - height) / 2
        )
    }

    private fun processMovingFloatView(
        distanceX: Float, distanceY: Float
    ) {
        // GestureDetector scroll distances are the previous position minus the current one, so
        // subtracting them makes the window follow the finger.
        floatRect.left = floatRect.left - distanceX
        floatRect.right = floatRect.right - distanceX
        floatRect.top = floatRect.top - distanceY
        floatRect.bottom = floatRect.bottom - distanceY

        container.translationX = floatRect.left
        container.translationY = floatRect.top
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.actionMasked) {
            MotionEvent.ACTION_DOWN -> touched = isTouchingFloatView(ev)
            MotionEvent.ACTION_MOVE -> touched = touched ?: isTouchingFloatView(ev)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touched = null
        }
        // While a gesture over the window is active, returning true takes the events from the
        // children so that onTouchEvent and the detector receive them.
        return touched ?: super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The snap starts on every finger lift, but the detector still receives the UP so that a
        // tap can be confirmed.
        if (event.actionMasked == MotionEvent.ACTION_UP) slidingToEdge()
        return mGestureDetector.onTouchEvent(event)
    }

    private fun slidingToEdge() {
        releaseEdgeAnimator()
        val startX = floatRect.left
        // With width 1080, windowWidth 324 and a switchSlopX of 90: stuck left at 50 stays at 0;
        // stuck left at 100 jumps to 756; stuck right at 700 returns to 756, while stuck right at
        // 600 moves to 0.
        val endX = when {
            floatStickyLeft && floatRect.left < switchSlopX -> 0F
            floatStickyLeft && floatRect.left >= switchSlopX -> {
                floatStickyLeft = false
                width - windowWidth
            }
            !floatStickyLeft && floatRect.left > width - windowWidth - switchSlopX -> width - windowWidth
            else -> {
                floatStickyLeft = true
                0F
            }
        }
        val startY = floatRect.top
        // Keeps protectEdgeY of space from the top and the bottom; otherwise the vertical position
        // does not change.
        val endY = when {
            floatRect.top < 0 + protectEdgeY -> 0 + protectEdgeY.toFloat()
            floatRect.bottom > height - protectEdgeY -> height - windowHeight - protectEdgeY
            else -> floatRect.top
        }
        // Animates from 1 down to 0, so 1 is the start position and 0 is the target; floatRect
        // follows the container on every frame so that touches during the animation hit the moving
        // window.
        edgeAnimator = ValueAnimator.ofFloat(1F, 0F).apply {
            interpolator = DecelerateInterpolator(2F)
            duration = 300L
            addUpdateListener {
                val value = it.animatedValue as? Float ?: return@addUpdateListener
                container.translationX = endX + (startX - endX) * value
                floatRect.left = container.translationX
                floatRect.right = floatRect.left + windowWidth

                container.translationY = endY + (startY - endY) * value
                floatRect.top = container.translationY
                floatRect.bottom = floatRect.top + windowHeight
            }
            start()
        }
    }

    private fun releaseEdgeAnimator() {
        edgeAnimator?.cancel()
    }

}
