/*
 * Reports a text chat message to the backend through api.chatSendMessage inside processRequest. If
 * that request fails, it marks the given RongCore message as FAILED in memory and asks
 * RongCoreClient to store that status. Either status callback then hands the same object to
 * SignalSDK.receivedMessage.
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

/**
 * Being suspend inline, this must run in a coroutine; messageId goes to the server, while message
 * is the local object updated on failure.
 */
internal suspend inline fun sendTextMessageOnSuccess(
    userId: Int,
    content: String,
    messageId: Int,
    message: Message
) {
    processRequest {
        api.chatSendMessage(userId, 0, content, messageId)
            .onSuccess {

            }
            .onFailure {
                // This is set before the store call, so the published object shows FAILED even if
                // that call errors.
                message.sentStatus = Message.SentStatus.FAILED
                RongCoreClient.getInstance()
                    .setMessageSentStatus(
                        message,
                        object : IRongCoreCallback.ResultCallback<Boolean>() {
                            override fun onSuccess(t: Boolean?) {
                                printInfo {
                                    "Signals sendTextMessage setMessageSentStatus onSuccess ${message.messageId} $t"
                                }
                                SignalSDK.receivedMessage.value = message
                            }

                            override fun onError(e: IRongCoreEnum.CoreErrorCode?) {
                                printInfo {
                                    "Signals sendTextMessage setMessageSentStatus onError ${message.messageId} $e"
                                }
                                SignalSDK.receivedMessage.value = message
                            }
                        }
                    )
            }
    }
}
