/*
 * Sends the receiver's refuse-invite request and handles both outcomes on the main dispatcher.
 * Both outcomes log and clear the refuse-invite loading flag, but only success also moves the
 * stream to the idle status.
 */
package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.printInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.receiverRefuseInviteBody() {
    processRequest { api.streamReceiverRefuseInvite() }
        .onSuccess {
            withContext(Dispatchers.Main) {
                printInfo { "Stream receiverRefuseInvite success" }
                StreamController.loadingRefuseInvite.value = false

                StreamController.processStreamStatus(streamStatusIdle)
            }
        }
        .onFailure {
            // A failed refusal keeps the current stream status unchanged.
            withContext(Dispatchers.Main) {
                printInfo { "Stream receiverRefuseInvite failure" }
                StreamController.loadingRefuseInvite.value = false
            }
        }
}
