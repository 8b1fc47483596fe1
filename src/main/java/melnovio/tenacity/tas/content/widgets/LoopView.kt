/*
 * Draws and scrolls a wheel of strings. The whole position is initPosition plus totalScrollY in
 * pixels, where one item is lineSpacingMultiplier times textHeight. Drags change totalScrollY
 * directly. Flings, taps and releases hand it to one timer task at a time through startTimer. In
 * loop mode indices wrap around the list; otherwise drags and taps are clamped to its ends. onDraw
 * and getSelectItem derive everything from these same two values.
 */
package melnovio.tenacity.tas.content.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Wheel picker: the items of arrayList scroll vertically and the one on the middle line is the
 * current item. Flings (LoopTimerTask), settling (SmoothScrollTimerTask) and taps
 * (ScrollToItemTimerTask) run on a timer whose steps are posted to messageHandler; once the wheel
 * settles the listener gets the item.
 */
class LoopView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    var arrayList: List<String>? = null
    var loopListener: LoopListener? = null
    var messageHandler: MessageHandler? = null
    var isLoop = true
    // The item on the middle line while totalScrollY is 0; each item height scrolled moves one on.
    var initPosition = 0
    /**
     * Scroll in pixels away from initPosition, where positive moves toward later items. Timer
     * tasks change it from their own thread.
     */
    var totalScrollY = 0
    // Line spacing multiplier and text height, so one item is their product in pixels tall.
    var lineSpacingMultiplier = 2.0f
    var textHeight = 0f

    private var timer: Timer? = null
    private var lastY = 0f

    private val paintCenter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics)
        color = Color.parseColor("#101418")
    }
    private val paintOuter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = paintCenter.textSize
        color = Color.parseColor("#AAAAAA")
    }
    private val paintDivider = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = resources.displayMetrics.density
        color = Color.parseColor("#AAAAAA")
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            startTimer { LoopTimerTask(this@LoopView, velocityY, it) }
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // A tap on an item above or below the middle line scrolls that item to the middle.
            val offset = ((e.y - height / 2f) / (lineSpacingMultiplier * textHeight)).roundToInt()
            // Example: with a height of 400, an item height of 40 and a tap at y = 290, (290 −
            // 200) / 40 = 2.25 rounds to an offset of 2, the item two below the middle.
            var target = getSelectItem(this@LoopView) + offset
            // Without looping the target is kept within the list, and a null list clamps it to 0.
            if (!isLoop) target = target.coerceIn(0, (arrayList?.size ?: 1) - 1)
            if (target == getSelectItem(this@LoopView)) {
                smoothScroll(this@LoopView)
            } else {
                startTimer { ScrollToItemTimerTask(this@LoopView, target, it) }
            }
            return true
        }
    })

    init {
        // One row's text height is the font's ascent-to-descent span rounded up. The text size is
        // the fallback if that span is not positive.
        textHeight = ceil(paintCenter.descent() - paintCenter.ascent()).takeIf { it > 0f } ?: paintCenter.textSize
        messageHandler = MessageHandler(this)
    }

    var currentItem: Int
        get() = getSelectItem(this)
        set(value) {
            // Cancelling the timer keeps a running task from moving the wheel off the item just
            // set. With totalScrollY at 0, getSelectItem then returns exactly initPosition;
            // setting 7 on five items gives 4.
            timer?.cancel()
            val size = arrayList?.size ?: 0
            initPosition = if (size > 0) value.coerceIn(0, size - 1) else 0
            totalScrollY = 0
            invalidate()
        }

    @JvmName("getCurrentItemOf")
    fun getCurrentItem() = currentItem

    @JvmName("setCurrentItemOf")
    fun setCurrentItem(item: Int) {
        currentItem = item
    }

    // Empty while there are no items.
    val currentItemValue: String
        get() = arrayList?.getOrNull(currentItem) ?: ""

    @JvmName("getCurrentItemValueOf")
    fun getCurrentItemValue() = currentItemValue

    // A new list starts again at its first item.
    fun putArrayList(list: List<String>?) {
        timer?.cancel()
        arrayList = list
        initPosition = 0
        totalScrollY = 0
        invalidate()
    }

    fun setNotLoop() {
        isLoop = false
        invalidate()
    }

    fun setListener(listener: LoopListener) {
        loopListener = listener
    }

    fun setupColors(centerTextColor: Int, outerTextColor: Int, dividerColor: Int) {
        paintCenter.color = centerTextColor
        paintOuter.color = outerTextColor
        paintDivider.color = dividerColor
        invalidate()
    }

    // The wheel has settled: the listener, if any, gets the current item.
    fun notifyItemSelected() {
        if (loopListener != null) messageHandler?.post(LoopRunnable(this))
    }

    private fun startTimer(task: (Timer) -> TimerTask) {
        // The previous timer is cancelled first, so only one task moves the wheel. A new daemon
        // timer runs the task at once and then every 10 ms, and the task gets that Timer so it can
        // cancel itself.
        timer?.cancel()
        val newTimer = Timer(true)
        timer = newTimer
        newTimer.schedule(task(newTimer), 0L, 10L)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val size = arrayList?.size ?: 0
        if (size == 0) return true
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A finger coming down stops any fling or settling in progress, and the parent is
                // asked not to take the gesture over.
                timer?.cancel()
                lastY = event.rawY
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = (event.rawY - lastY).toInt()
                // lastY moves by the whole pixels applied rather than to rawY, so the fraction
                // dropped by toInt carries into the next move.
                lastY += dy
                totalScrollY -= dy
                if (!isLoop) {
                    // The bounds keep the middle line between the first and the last item. With
                    // initPosition 2, five items and an item height of 40, totalScrollY stays
                    // within −80..80.
                    totalScrollY = totalScrollY.coerceIn(
                        (-initPosition * (lineSpacingMultiplier * textHeight)).toInt(),
                        ((size - 1 - initPosition) * (lineSpacingMultiplier * textHeight)).toInt()
                    )
                }
                invalidate()
            }
        }
        // A release that is neither a fling nor a tap settles on the nearest item.
        if (!gestureDetector.onTouchEvent(event) && event.action == MotionEvent.ACTION_UP) {
            smoothScroll(this)
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val list = arrayList ?: return
        val itemHeight = lineSpacingMultiplier * textHeight
        val centerY = height / 2f
        canvas.drawLine(0f, centerY - itemHeight / 2, width.toFloat(), centerY - itemHeight / 2, paintDivider)
        canvas.drawLine(0f, centerY + itemHeight / 2, width.toFloat(), centerY + itemHeight / 2, paintDivider)
        if (list.isEmpty()) return
        // floor rather than truncation keeps offset from 0 up to one item height even for negative
        // scrolls: totalScrollY −90 with an item height of 40 gives change −3 and offset 30.
        val change = floor(totalScrollY / itemHeight).toInt()
        val offset = totalScrollY - change * itemHeight
        // Counts the rows from the middle to either edge, plus one. The loop draws one extra row
        // below because offset shifts every row upward.
        val half = (height / itemHeight / 2).toInt() + 1
        for (k in -half..half + 1) {
            var index = initPosition + change + k
            if (isLoop) {
                index = ((index % list.size) + list.size) % list.size
            } else if (index !in list.indices) {
                continue
            }
            val y = centerY + k * itemHeight - offset
            val paint = if (abs(y - centerY) < itemHeight / 2) paintCenter else paintOuter
            canvas.drawText(list[index], width / 2f, y - (paint.descent() + paint.ascent()) / 2, paint)
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the timer so no task keeps changing the wheel or posting messages after the view
        // leaves the window.
        timer?.cancel()
        super.onDetachedFromWindow()
    }

    companion object {
        // The index on the middle line: initPosition moved by whole items scrolled, kept in the list.
        fun getSelectItem(loopView: LoopView): Int {
            val size = loopView.arrayList?.size ?: 0
            if (size == 0) return 0
            // Example: initPosition 3, totalScrollY 90 and an item height of 40 give 3 +
            // round(2.25) = 5. In loop mode with four items that wraps to 1, and an index of −1
            // would wrap to 3.
            val index = loopView.initPosition + (loopView.totalScrollY / (loopView.lineSpacingMultiplier * loopView.textHeight)).roundToInt()
            return if (loopView.isLoop) ((index % size) + size) % size else index.coerceIn(0, size - 1)
        }

        // Eases the wheel from where it stopped onto the nearest item.
        fun smoothScroll(loopView: LoopView) {
            // The Float remainder keeps the sign of totalScrollY, so startY lies strictly between
            // minus and plus one item height.
            val startY = (loopView.totalScrollY % (loopView.lineSpacingMultiplier * loopView.textHeight)).toInt()
            loopView.startTimer { SmoothScrollTimerTask(loopView, startY, it) }
        }
    }
}
