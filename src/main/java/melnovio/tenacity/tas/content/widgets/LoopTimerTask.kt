package melnovio.tenacity.tas.content.widgets

import java.util.Timer
import java.util.TimerTask

class LoopTimerTask(
    val loopView: LoopView,
    val b: Float,
    val timer: Timer
) : TimerTask() {
    /**
     * Int.MAX_VALUE marks the first run, before the start velocity is taken from b.
     */
    var a = Int.MAX_VALUE.toFloat()
    override fun run() {
        if (a == Int.MAX_VALUE.toFloat()) {
            // 首次运行时取初速度，并限制在 ±2000 之内
            if (Math.abs(b) > 2000f) {
                if (b
                    > 0
                ) a = 2000f else a = -2000f
            } else {
                a = b
            }
        }
        // At 20 or less the fling stops, the timer is cancelled, and message 2000 is sent instead
        // of 1000.
        if (Math.abs(a) >= 0.0f && Math.abs(a) <= 20f) {
            timer.cancel()
            loopView.theTandler?.sendEmptyMessage(2000)
        } else {
            val LAST_VELOCITY = 40
            // One tick moves a/100 pixels, e.g. 2000 gives 20.
            val dy = (a * 10f / 1000f).toInt()
            loopView.totalScrollY = loopView.totalScrollY - dy
            if (!loopView.isLoop) {
                // Without looping, scrolling is clamped to the first and last item, and the
                // velocity reverses to ±40.
                if (loopView.totalScrollY <= (-loopView.positon * (loopView.l * loopView.h)).toInt()) {
                    a = LAST_VELOCITY.toFloat()
                    loopView.totalScrollY = (-loopView.positon * (loopView.l * loopView.h)).toInt()
                    // 快速滚动越界 平滑位移回 0
                } else if (loopView.totalScrollY
                    >= ((loopView.arrayList!!.size - 1 - loopView.positon) * (loopView.l * loopView.h)).toInt()
                ) {
                    loopView.totalScrollY = ((loopView.arrayList!!.size - 1 - loopView.positon) * (loopView.l * loopView.h)).toInt()
                    a = -LAST_VELOCITY.toFloat()
                    // 快速滚动越界 平滑位移回 (lines - 1) * itemHeight
                }
            }
            // Each tick moves the velocity 20 closer to zero.
            a += 20f * (if (a < 0) 1 else -1)
            loopView.theTandler!!.sendEmptyMessage(1000)
        }
    }
}
