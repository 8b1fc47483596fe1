/*
 * Sends the receiver's accept-invite request through processRequest, then switches to the main
 * dispatcher to handle the result. Success passes the returned status to joinAcceptedRooms;
 * failure logs, clears the accept-invite loading flag and may reset the status.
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

internal suspend fun CoroutineScope.receiverAcceptInviteBody() {
    processRequest { api.streamReceiverAcceptInvite() }
        .onSuccess { status ->
            withContext(Dispatchers.Main) {
                joinAcceptedRooms(status = status)
            }
        }
        .onFailure { failure ->
            withContext(Dispatchers.Main) {
                printInfo { "Stream receiverAcceptInvite failure" }
                StreamController.loadingAcceptInvite.value = false

                // on error code 13002 the stream status is reset to idle
                when (failure.code) {
                    // Any other failure code leaves the stream status as it was, with only the
                    // loading flag cleared.
                    13002 -> {
                        StreamController.processStreamStatus(streamStatusIdle)
                    }
                }
            }
        }
}
