/*
 * LoopView starts this task through startTimer when a tap lands on another item. It ticks every 10
 * ms and posts 1000 after each step. Example: a target two items down with an item height of 40
 * gives a distance of 80, covered in eight ticks.
 */
package melnovio.tenacity.tas.content.widgets

import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

/**
 * Scrolls toward item target at a fixed 10 pixels per tick, then sends 2000.
 */
class ScrollToItemTimerTask(
    val loopView: LoopView,
    val target: Int,
    val timer: Timer
) : TimerTask() {

    var velocity = 0f
    var distance = Int.MAX_VALUE.toFloat()

    override fun run() {

        // On the first run, the signed distance is items times item height. When target equals the
        // current item, the distance is 0 and the task stops at once.
        if(distance == Int.MAX_VALUE.toFloat()){
            distance = ((target - LoopView.getSelectItem(loopView)) * loopView.lineSpacingMultiplier * loopView.textHeight).toFloat()
            velocity = if(target > LoopView.getSelectItem(loopView)) -1000f else 1000f
        }

        // if less than one pixel is left, stop the timer and send the finish message.
        if(abs(distance) < 1){
            timer.cancel()
            loopView.messageHandler!!.sendEmptyMessage(2000)
            return
        }

        // A velocity of ±1000 over a 10 ms tick gives 10 pixels. A negative dy raises
        // totalScrollY, which moves toward later items.
        var dy = (velocity * 10 / 1000).toInt()
        // The last tick is clamped so the scroll ends exactly on the distance.
        if(abs(distance) < abs(dy)){
            dy = -distance.toInt()
        }

        loopView.totalScrollY = loopView.totalScrollY - dy
        distance += dy

        loopView.messageHandler!!.sendEmptyMessage(1000)
    }
}
