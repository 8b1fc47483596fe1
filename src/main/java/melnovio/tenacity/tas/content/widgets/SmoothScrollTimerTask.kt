/*
 * LoopView.smoothScroll starts this task every 10 ms with startY, the part of totalScrollY past
 * the last whole item, which lies strictly between minus and plus one item height. Each tick adds
 * a step to totalScrollY and posts 1000. When nothing remains, the task cancels its own timer and
 * posts 3000 instead.
 */
package melnovio.tenacity.tas.content.widgets

import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

/**
 * Timer task that eases the wheel from offset startY to a resting position, moving a tenth of the
 * remaining distance per tick.
 */
class SmoothScrollTimerTask(
    val loopView: LoopView,
    val startY: Int,
    val timer: Timer
) : TimerTask() {

    var step = 0
    /**
     * Int.MAX_VALUE marks that the distance has not been worked out yet.
     */
    var remaining = Int.MAX_VALUE

    override fun run() {

        // first run: work out how far to scroll so the wheel settles on the nearest item
        if(remaining == Int.MAX_VALUE){
            remaining =
                if(startY < 0){
                    // Past half an item height, it scrolls on to the next whole item; otherwise it
                    // scrolls back to zero. With startY = -30 and an item height of 40, remaining =
                    // -40 + 30 = -10.
                    if(-startY > loopView.lineSpacingMultiplier *loopView.textHeight / 2f){
                        (-loopView.lineSpacingMultiplier *loopView.textHeight - startY).toInt()
                    }else{
                        -startY
                    }
                }else{
                    if(startY > loopView.lineSpacingMultiplier *loopView.textHeight / 2f){
                        (loopView.lineSpacingMultiplier *loopView.textHeight - startY).toInt()
                    }else{
                        -startY
                    }
                }
        }
        // Example: remaining 25 gives steps of 2, 2 and 2, then 1 per tick from 19 down.
        step = (remaining * 0.1f).toInt()
        // Truncation gives 0 once |remaining| < 10, so one pixel per tick keeps it moving. The
        // step never exceeds remaining, so remaining ends at exactly 0.
        if(step == 0){
            step = if(remaining < 0) -1 else 1
        }
        // A startY of 0 leaves remaining at 0 from the start, so the first tick already finishes.
        if(abs(remaining) <= 0){
            timer.cancel()
            loopView.messageHandler!!.sendEmptyMessage(3000)
        }else{
            loopView.totalScrollY = loopView.totalScrollY + step
            loopView.messageHandler!!.sendEmptyMessage(1000)
            remaining -= step
        }
    }
}
