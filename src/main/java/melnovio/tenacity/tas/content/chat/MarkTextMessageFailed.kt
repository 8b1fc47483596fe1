/*
 * Marks a sent message as failed on the object and in the Rong core client's store, then
 * republishes it through SignalSDK.receivedMessage. Both callbacks republish, so the failed
 * message is pushed out even when the store update errors.
 */
package melnovio.tenacity.tas.content.chat

import melnovio.tenacity.tas.model.ApiResult
import core.SignalSDK
import core.printInfo
import io.rong.imlib.IRongCoreCallback
import io.rong.imlib.IRongCoreEnum
import io.rong.imlib.RongCoreClient
import io.rong.imlib.model.Message

fun markTextMessageFailed(message: Message, result: ApiResult<Any>) {
    // Set on the object before the store call, so the republished instance reports FAILED whether
    // or not the store update succeeds.
    message.sentStatus = Message.SentStatus.FAILED
    RongCoreClient.getInstance().setMessageSentStatus(
        message,
        object : IRongCoreCallback.ResultCallback<Boolean>() {
            override fun onSuccess(value: Boolean?) {
                printInfo { "Signals sendTextMessage setMessageSentStatus onSuccess ${message.messageId} $value" }
                SignalSDK.receivedMessage.value = message
            }

            override fun onError(errorCode: IRongCoreEnum.CoreErrorCode) {
                printInfo { "Signals sendTextMessage setMessageSentStatus onError ${message.messageId} $errorCode" }
                SignalSDK.receivedMessage.value = message
            }
        },
    )
}
