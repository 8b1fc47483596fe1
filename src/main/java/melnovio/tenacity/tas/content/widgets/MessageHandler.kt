/*
 * Routes messages posted for a LoopView onto that view by message code, on the thread whose Looper
 * was current when this handler was built.
 */
package melnovio.tenacity.tas.content.widgets

import android.os.Handler
import android.os.Message

class MessageHandler(val loopView: LoopView) :
    Handler() {
    override fun handleMessage(msg: Message) {
        // 1000 redraws the view, 2000 calls smoothScroll and 3000 calls notifyItemSelected.
        if (msg.what == 1000)
            loopView.invalidate()
        if (msg.what == 2000)
            LoopView.smoothScroll(loopView)
        else if (msg.what == 3000)
            loopView.notifyItemSelected()
        super.handleMessage(msg)
    }

}
