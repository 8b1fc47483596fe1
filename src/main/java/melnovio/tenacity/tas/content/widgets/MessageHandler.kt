package melnovio.tenacity.tas.content.widgets

import android.os.Handler
import android.os.Message

/**
 * Timer tasks post codes here, so view work runs on the Looper thread this Handler was created on.
 */
class MessageHandler(val loopView: LoopView) :
    Handler() {
    override fun handleMessage(paramMessage: Message) {
        // 1000 redraws the view, 2000 calls b and 3000 calls c.
        if (paramMessage.what == 1000)
            loopView.invalidate()
        if (paramMessage.what == 2000)
            LoopView.b(loopView)
        else if (paramMessage.what == 3000)
            loopView.c()
        super.handleMessage(paramMessage)
    }

}
