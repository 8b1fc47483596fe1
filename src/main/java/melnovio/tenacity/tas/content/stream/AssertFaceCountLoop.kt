/*
 * Once a second while the call stays connected, counts faceless polls down in the shared counter,
 * warning below 15 and closing the call as cancelled at zero.
 */
package melnovio.tenacity.tas.content.stream

import core.StreamSDK
import core.printInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun assertFaceCountLoop(leftCount: Ref.IntRef, maxCount: Int) {
    while(StreamController.currentStatus?.callStatus == STREAM_STATUS_CONNECTED) {
        delay(1_000L)
        val faceCount = StreamSDK.getTrackedFaceCount()
        printInfo(AssertFaceCountInfo(faceCount))
        if(faceCount == 0) {
            leftCount.element--
        } else {
            // Clears the warning only if the count had dropped; e.g. maxCount 20 and 6 faceless
            // ticks leave 14, so the warning shows.
            if(leftCount.element != maxCount) {
                StreamController.clearTextMessage("未检测到人脸")
            }
            leftCount.element = maxCount
        }
        if(leftCount.element <= 0) {
            StreamController.streamClose(STREAM_CLOSE_CANCELLED)
        } else if(leftCount.element < 15) {
            StreamController.appendTextMessage("未检测到人脸.${leftCount.element}秒后通话将结束")
        }
    }
}
