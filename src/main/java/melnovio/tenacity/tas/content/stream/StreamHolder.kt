/*
 * Suspending entry points for the call requests. Most delegate to sender and receiver functions.
 * close sends streamClose through processRequest and then updates StreamController on the main
 * thread.
 */
package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.printInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * The call requests StreamController starts on its IO coroutines.
 */
internal object StreamHolder {
    suspend fun invite(userId: Int, callType: Int, hideCamera: Int, source: Int) =
        senderInvite(userId, callType, hideCamera, source)

    suspend fun enter() = senderStart()

    /**
     * Inside coroutineScope, the call returns only after every coroutine the body starts has
     * finished, and a failure in one of them is thrown here.
     */
    suspend fun accept() = coroutineScope { receiverAcceptInviteBody() }

    suspend fun cancel() = coroutineScope { senderCancelInviteBlock() }

    suspend fun refuse() = receiverRefuseInvite()

    suspend fun close(closeReason : Int){
        // processRequest turns every failure except cancellation into a non-zero result, so
        // exactly one of the two handlers below runs. onSuccess returns the same result, which
        // lets onFailure chain on it.
        val response = processRequest { api.streamClose(closeReason) }
        (response
            .onSuccess {
                // State updates run on Main, and loadingClose is cleared on both outcomes so the
                // closing indicator never stays on.
                withContext(Dispatchers.Main) {
                    printInfo { "Stream streamClose success" }
                    StreamController.loadingClose.value = false
                    // Only a successful close resets the status to idle; on failure the current
                    // status is kept.
                    StreamController.processStreamStatus(streamStatusIdle)
                }
            }).onFailure{
                withContext(Dispatchers.Main) {
                    printInfo { "Stream streamClose failure" }
                    StreamController.loadingClose.value = false
                }
            }
    }

    suspend fun hideCamera(hideUserId: Int?, otherId: Int) = sendHideCameraMessage(hideUserId, otherId)

    suspend fun like(otherId: Int) = sendLikeMessage(otherId)
}
