/*
 * Applies keep-alive heartbeats whose server time is newer than the shared statusVersion:
 * heartbeat call info is processed, and a heartbeat without it resets a non-null stream status to
 * idle.
 */
package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.model.KeepAliveInfo

internal object KeepAliveListener : (KeepAliveInfo?) -> Unit {
    override fun invoke(info: KeepAliveInfo?) {
        info ?: return
        val serverTime = info.serverTime
        if(serverTime == null || serverTime <= statusVersion) return
        statusVersion = serverTime

        if(info.callHeartInfo != null) {
            StreamController.processStreamStatus(info.callHeartInfo)
        } else if(StreamController.streamStatus.value != null) {
            StreamController.processStreamStatus(streamStatusIdle)
        }
    }
}
