/*
 * Clears the say-hello loading flag on the main dispatcher and, only when tip is true, shows a
 * confirmation tip.
 */
package melnovio.tenacity.tas.content.chat

import core.tip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun finishSayHelloOnMain(tip: Boolean) {
    withContext(Dispatchers.Main) {
        loadingSayHello.value = false
        if (tip) {
            tip("打招呼消息已发出")
        }
    }
}
