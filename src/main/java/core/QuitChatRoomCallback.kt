/*
 * Callback for leaving a chat room; it only logs success or the error code and triggers nothing
 * else.
 */
package core

import io.rong.imlib.RongIMClient

class QuitChatRoomCallback : RongIMClient.OperationCallback() {
    override fun onSuccess() {
        printInfo { "Signals quitChatRoom onSuccess" }
    }

    override fun onError(errorCode: RongIMClient.ErrorCode?) {
        printInfo { "Signals quitChatRoom onError $errorCode" }
    }
}
