/*
 * Sends a video chat message to the backend, packing its URL and dimensions into one content
 * string, and marks the RongCore message FAILED if the request fails. Both status-update callbacks
 * log and then assign the message to SignalSDK.receivedMessage, so it is published whether or not
 * the stored status changed.
 */
package melnovio.tenacity.tas.content.chat

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.SignalSDK
import core.printInfo
import io.rong.imlib.IRongCoreCallback
import io.rong.imlib.IRongCoreEnum
import io.rong.imlib.RongCoreClient
import io.rong.imlib.model.Message

internal suspend inline fun sendVideoMessageOnSuccess(
    userId: Int,
    videoUrl: String,
    width: Int?,
    height: Int?,
    messageId: Int,
    message: Message,
) {
    processRequest {
        // Content has the form videoUrl#width#height; a null dimension becomes the text null, e.g.
        // clip.mp4#640#null.
        api.chatSendMessage(
            userId,
            type = 3,
            content = "$videoUrl#$width#$height",
            messageId
        ).onSuccess {

        }.onFailure {
            // The status changes in memory first, so the published message carries FAILED even if
            // setMessageSentStatus fails.
            message.sentStatus = Message.SentStatus.FAILED
            RongCoreClient.getInstance()
                .setMessageSentStatus(
                    message,
                    object : IRongCoreCallback.ResultCallback<Boolean>() {
                        override fun onSuccess(t: Boolean?) {
                            printInfo {
                                "Signals sendVideoMessage setMessageSentStatus onSuccess ${message.messageId} $t"
                            }
                            SignalSDK.receivedMessage.value = message
                        }

                        override fun onError(e: IRongCoreEnum.CoreErrorCode?) {
                            printInfo {
                                "Signals sendVideoMessage setMessageSentStatus onError ${message.messageId} $e"
                            }
                            SignalSDK.receivedMessage.value = message
                        }
                    }
                )
        }
    }
}
