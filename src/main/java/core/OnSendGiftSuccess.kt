package core

import melnovio.tenacity.tas.requestSelfCoins
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun onSendGiftSuccess(t: Any) {
    // Switches to the main dispatcher so every state write below happens on the main thread.
    withContext(Dispatchers.Main) {
        requestSelfCoins()
        loadingGiftSend.value = false
        // Emit a one-shot event, then reset it so observers are not re-notified
        sendGiftSuccessEvent.value = Any()
        sendGiftSuccessEvent.value = null
    }
}
