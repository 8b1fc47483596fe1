/*
 * Sends a new text price through processRequest, then updates state on the main dispatcher.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AtvSetPrice.requestSetText(price: Int) {
    val result = processRequest { api.setTextPrice(price) }
    result.onSuccess {
        withContext(Dispatchers.Main) {
            // If textConfigs is null, it stays null.
            textConfigs.value = textConfigs.value?.copy(nowChatPe = price)
        }
    }
    // Cleared after success and failure results alike.
    withContext(Dispatchers.Main) {
        loadingSet.value = false
    }
}
