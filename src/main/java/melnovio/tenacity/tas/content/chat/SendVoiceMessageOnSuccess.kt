/*
 * Finishes sending a recorded voice message whose IM message already exists locally. A server code
 * of 0 hands the result to voiceSendOnSuccessBlock. An empty upload URL, a null result or any
 * other code marks the message failed and stores that status through RongCoreClient.
 */
package melnovio.tenacity.tas.content.chat

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.processRequest
import core.SignalSDK
import core.printInfo
import core.uploadFileToOSS
import io.rong.imlib.IRongCoreCallback
import io.rong.imlib.IRongCoreEnum
import io.rong.imlib.RongCoreClient
import io.rong.imlib.model.Message
import java.io.File

internal suspend fun sendVoiceMessageOnSuccess(
    data: Pair<File, Int>,
    userId: Int,
    messageId: Int,
    message: Message,
) {
    // The recording is uploaded first, then sent as type 2 with its length in seconds after '#',
    // e.g. "a.aac#5". A failed upload marks the message failed like a refused send.
    val url = uploadFileToOSS(data.first, false)
    val result = if (url.isNullOrEmpty()) null else processRequest {
        api.chatSendMessage(userId, 2, "$url#${data.second}", messageId)
    }
    if (result?.code == 0) {
        voiceSendOnSuccessBlock(result)
        return
    }
    // Whether storing the failed status succeeds or errors, the message is posted to
    // SignalSDK.receivedMessage so the chat can redraw it.
    message.sentStatus = Message.SentStatus.FAILED
    RongCoreClient.getInstance().setMessageSentStatus(
        message,
        object : IRongCoreCallback.ResultCallback<Boolean>() {
            override fun onSuccess(t: Boolean?) {
                printInfo { "Signals sendVoiceMessage setMessageSentStatus onSuccess ${message.messageId} $t" }
                SignalSDK.receivedMessage.value = message
            }

            override fun onError(e: IRongCoreEnum.CoreErrorCode?) {
                printInfo(VoiceSendErrorMessage(message, e))
                SignalSDK.receivedMessage.value = message
            }
        }
    )
}
