/*
 * Posts an image chat message for userId by handing processRequest a suspend lambda, linked to the
 * local Rong message through messageId.
 */
package melnovio.tenacity.tas.content.chat

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.processRequest
import io.rong.imlib.model.Message

suspend fun sendImageMessageOnSuccess(
    userId: Int,
    imageUrl: String,
    width: Int?,
    height: Int?,
    messageId: Int,
    message: Message
) {
    // A null width or height is written into the string as the text null, for example
    // url#null#480.
    processRequest(sendImageMessageRequest(
        userId = userId,
        imageUrl = imageUrl,
        width = width,
        height = height,
        messageId = messageId,
        message = message,
    ))
}

/**
 * The request processRequest runs: type 1 with "url#width#height"; a refused send marks the
 * local message failed.
 */
private fun sendImageMessageRequest(
    userId: Int,
    imageUrl: String,
    width: Int?,
    height: Int?,
    messageId: Int,
    message: Message
): suspend () -> ApiResult<Any> = {
    api.chatSendMessage(userId, 1, "$imageUrl#$width#$height", messageId).onFailure {
        // The same Message instance is passed on, so its FAILED status is what gets stored and
        // republished.
        markTextMessageFailed(message, it)
    }
}
