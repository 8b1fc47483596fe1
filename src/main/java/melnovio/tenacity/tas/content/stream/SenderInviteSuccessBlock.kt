/*
 * Handles a successful sender invite by marking this side as sender, then recording and joining
 * each chat room the status lists. It then clears the loading flag and passes the status on.
 */
package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.model.StreamStatus
import core.SignalSDK
import core.printInfo
import kotlinx.coroutines.CoroutineScope

internal fun senderInviteSuccessBlock(
    status: StreamStatus?,
    userId: Int
): suspend CoroutineScope.() -> Unit = {
    StreamController.selfSender = true
    status?.chatRoomList?.apply {
        // Rooms are recorded before joining, and a null status or room list skips both steps.
        StreamController.joinedIMRooms.addAll(this)
        forEach {
            SignalSDK.joinChatRoom(it)
        }
    }
    printInfo { "Stream senderInvite $userId success" }
    StreamController.loadingSenderInvite.value = false
    StreamController.processStreamStatus(status)
}
