/*
 * Sends a hideStreamPreview peer command to user otherId, carrying the sender's profile and the id
 * to hide; success is only logged.
 */
package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.selfInfo
import core.printInfo

import org.json.JSONObject

suspend fun sendHideCameraMessage(hideUserId: Int?,otherId: Int) {
    val message = JSONObject().apply {
        put("user", JSONObject().apply {
            // If selfInfo is null, org.json's put with a null value drops these keys, leaving user
            // empty.
            put("userId", selfInfo?.id)
            put("nickName", selfInfo?.nickName)
            put("profilePicture", selfInfo?.profilePicture)
        })
        put("action", "hideStreamPreview")
        // A null hideUserId is sent as an empty string rather than omitted.
        put("paramsHideId", hideUserId?.toString() ?: "")
    }
    // The peer message is sent as a string under "content"
    val finalRequest = JSONObject().apply {
        put("content", JSONObject().apply {
            put("targetId", otherId.toString())
            put("method", "peerMessage")
            put("data", message)
        }.toString())
    }
    processRequest {
        api.sendCmdMessage(finalRequest.toString(), otherId, 1)
    }.onSuccess {
        printInfo { "Stream cmd message sent [hide]" }
    }
}
