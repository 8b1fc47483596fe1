/*
 * Asks the server to cancel the sender's pending stream invite, then switches to the main
 * dispatcher to clear the cancel-loading flag. Only on success does it move the controller to the
 * idle status.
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

/**
 * The getter builds a new lambda on each read, and the caller supplies the scope it runs in.
 */
internal val senderCancelInviteBlock: suspend CoroutineScope.() -> Unit
    get() = {
        processRequest { api.streamSenderCancelInvite() }
            .onSuccess {
                withContext(Dispatchers.Main) {
                    printInfo { "Stream senderCancelInvite success" }
                    StreamController.loadingCancelInvite.value = false
                    StreamController.processStreamStatus(streamStatusIdle)
                }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    // The flag is cleared on failure as well, so the cancel control does not stay
                    // loading.
                    StreamController.loadingCancelInvite.value = false
                    printInfo { "Stream senderCancelInvite failure" }
                }
            }
    }
