/*
 * Handles the result of a message deletion by logging it and then passing the original message to
 * dispatchSignalMessage, whether deletion succeeded or failed.
 */
package core

import io.rong.imlib.IRongCoreCallback
import io.rong.imlib.IRongCoreEnum
import io.rong.imlib.model.Message

class DeleteMessageCallback(
    private val data: Message,
    private val localMessageId: Int?,
) : IRongCoreCallback.ResultCallback<Boolean>() {
    override fun onSuccess(t: Boolean?) {
        printInfo { "processMessage deleteMessages onSuccess $localMessageId $t" }
        dispatchSignalMessage(data)
    }

    /**
     * A failed deletion still dispatches the message; with a null error code, both code and
     * message are logged as "null".
     */
    override fun onError(e: IRongCoreEnum.CoreErrorCode?) {
        printInfo { "processMessage deleteMessages onError $localMessageId ${e?.code} ${e?.message}" }
        dispatchSignalMessage(data)
    }
}
