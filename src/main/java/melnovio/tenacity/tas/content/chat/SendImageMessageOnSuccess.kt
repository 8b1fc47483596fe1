package melnovio.tenacity.tas.content.chat

import melnovio.tenacity.tas.model.processRequest
import io.rong.imlib.model.Message

/**
 * Wraps the image-message fields in one request and hands it to processRequest.
 */
suspend fun sendImageMessageOnSuccess(
    userId: Int,
    imageUrl: String,
    width: Int?,
    height: Int?,
    messageId: Int,
    message: Message
) {
    val medium = sendImageMessageRequest(
        userId = userId,
        imageUrl = imageUrl,
        width = width,
        height = height,
        messageId = messageId,
        message = message,
    )
    processRequest(medium)
}
