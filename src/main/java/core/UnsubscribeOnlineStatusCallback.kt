package core

import io.rong.imlib.IRongCoreCallback

/**
 * Only logs the result; a failed unsubscription is not retried or reported to callers.
 */
class UnsubscribeOnlineStatusCallback(val userId: String) :
    IRongCoreCallback.SubscribeEventCallback<MutableList<String>> {
    override fun onError(
        errorCode: Int,
        values: MutableList<String>?,
    ) {
        printInfo { "Signals unSubscribeOnlineStatus onError $userId $errorCode $values" }
    }

    override fun onSuccess() {
        printInfo { "Signals unSubscribeOnlineStatus onSuccess $userId" }
    }

}
