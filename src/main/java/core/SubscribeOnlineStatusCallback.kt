package core

import io.rong.imlib.IRongCoreCallback

/**
 * Only logs the result; a failed subscription is not retried or reported to callers.
 */
class SubscribeOnlineStatusCallback(val userId: String) :
    IRongCoreCallback.SubscribeEventCallback<MutableList<String>> {
    override fun onError(
        errorCode: Int,
        values: MutableList<String>?,
    ) {
        printInfo { "Signals subscribeOnlineStatus onError $userId $errorCode $values" }
    }

    override fun onSuccess() {
        printInfo { "Signals subscribeOnlineStatus onSuccess $userId" }
    }

}
