/*
 * Sends a like peer command to user otherId, wrapped in the same nested content envelope as the
 * hide command; success is only logged.
 */
package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.selfInfo
import core.printInfo

import org.json.JSONObject

suspend fun sendLikeMessage(otherId: Int) {
    val message = JSONObject().apply {
        put("user", JSONObject().apply {
            put("userId", selfInfo?.id)
            put("nickName", selfInfo?.nickName)
            put("profilePicture", selfInfo?.profilePicture)
        })
        put("action", "like")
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
        // otherId goes both into the serialized targetId string and into the recipient argument of
        // this call.
        api.sendCmdMessage(finalRequest.toString(), otherId, 1)
    }.onSuccess {
        printInfo { "Stream cmd message sent [like]" }
    }
}
