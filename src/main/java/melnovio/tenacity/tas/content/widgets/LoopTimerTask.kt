/*
 * Timer task that animates a fling on a LoopView. Each run shifts totalScrollY by velocity/100
 * pixels, lowers the speed by 20 and posts message 1000 to the view's handler. Once the speed is
 * 20 or less, it cancels the timer and posts message 2000 instead. In non-looping mode, reaching
 * either end clamps the scroll and sets the velocity to ±40, so the next run ends the fling.
 */
package melnovio.tenacity.tas.content.widgets

import java.util.Timer
import java.util.TimerTask

class LoopTimerTask(
    val loopView: LoopView,
    val initialVelocity: Float,
    val timer: Timer
) : TimerTask() {
    /**
     * Int.MAX_VALUE marks the first run, before the start velocity is taken from initialVelocity.
     */
    var velocity = Int.MAX_VALUE.toFloat()
    override fun run() {
        // The start velocity is capped here, so 3500 becomes 2000 and -2600 becomes -2000.
        if (velocity == Int.MAX_VALUE.toFloat()) {
            // 首次运行时取初速度，并限制在 ±2000 之内
            if (Math.abs(initialVelocity) > 2000f) {
                if (initialVelocity
                    > 0
                ) velocity = 2000f else velocity = -2000f
            } else {
                velocity = initialVelocity
            }
        }
        if (Math.abs(velocity) >= 0.0f && Math.abs(velocity) <= 20f) {
            timer.cancel()
            loopView.messageHandler?.sendEmptyMessage(2000)
        } else {
            val LAST_VELOCITY = 40
            // One tick moves velocity/100 pixels, e.g. 2000 gives 20.
            val dy = (velocity * 10f / 1000f).toInt()
            loopView.totalScrollY = loopView.totalScrollY - dy
            if (!loopView.isLoop) {
                // The top bound lies initPosition rows above zero, where one row is
                // lineSpacingMultiplier * textHeight pixels.
                if (loopView.totalScrollY <= (-loopView.initPosition * (loopView.lineSpacingMultiplier * loopView.textHeight)).toInt()) {
                    velocity = LAST_VELOCITY.toFloat()
                    loopView.totalScrollY = (-loopView.initPosition * (loopView.lineSpacingMultiplier * loopView.textHeight)).toInt()
                    // 快速滚动越界 平滑位移回 0
                } else if (loopView.totalScrollY
                    >= ((loopView.arrayList!!.size - 1 - loopView.initPosition) * (loopView.lineSpacingMultiplier * loopView.textHeight)).toInt()
                ) {
                    loopView.totalScrollY = ((loopView.arrayList!!.size - 1 - loopView.initPosition) * (loopView.lineSpacingMultiplier * loopView.textHeight)).toInt()
                    velocity = -LAST_VELOCITY.toFloat()
                    // 快速滚动越界 平滑位移回 (lines - 1) * itemHeight
                }
            }
            // Friction moves the velocity toward zero by 20 per tick, so 2000 falls to 20 after 99
            // ticks and stops on the next run.
            velocity += 20f * (if (velocity < 0) 1 else -1)
            loopView.messageHandler!!.sendEmptyMessage(1000)
        }
    }
}
