/*
 * Sends an invite for the given user, call type, camera flag and source. The request runs in the
 * background, and its result is handled on the main dispatcher. On success, the returned stream
 * status is applied. On failure, the loading flag is cleared and the stream is reset to idle.
 */
package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.printInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun senderInvite(userId: Int, callType: Int, hideCamera: Int, source: Int) {
    processRequest {
        // The value returned by senderInviteRequest is itself invoked to run the request.
        senderInviteRequest(userId, callType, hideCamera, source)()
    }.onSuccess { streamStatus ->
        withContext(Dispatchers.Main) {
            // The success block is built from the status and user, then called with this coroutine
            // scope.
            senderInviteSuccessBlock(streamStatus, userId)(this)
        }
    }.onFailure {
        withContext(Dispatchers.Main) {
            printInfo { "Stream senderInvite ${userId} failure" }
            StreamController.loadingSenderInvite.value = false
            StreamController.processStreamStatus(streamStatusIdle)
        }
    }
}
