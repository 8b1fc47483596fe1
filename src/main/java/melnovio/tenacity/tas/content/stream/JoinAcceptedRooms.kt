/*
 * After an accepted invite, records and joins every chat room in the status, clears the
 * accept-loading flag, then passes the status to processStreamStatus; a null status joins nothing.
 */
package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.model.StreamStatus
import core.SignalSDK
import core.printInfo

internal suspend fun joinAcceptedRooms(status: StreamStatus?) {
    val chatRoomList = status?.chatRoomList ?: emptyList()
    StreamController.joinedIMRooms.addAll(chatRoomList)
    for (room in chatRoomList) {
        SignalSDK.joinChatRoom(room)
    }
    printInfo { "Stream receiverAcceptInvite success" }
    StreamController.loadingAcceptInvite.value = false
    StreamController.processStreamStatus(status)
}
