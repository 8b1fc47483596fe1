package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.printInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun senderStart() {
    printInfo(SenderStartLog)
    // callStatus 仍为 2 且请求未成功时，每 3 秒重试一次
    var success = false
    do {
        // This is checked before every attempt, so retrying stops once callStatus leaves 2 or currentStatus
        // is null.
        if (StreamController.currentStatus?.callStatus != STREAM_STATUS_PREPARING) return
        printInfo { "Stream senderStart request" }
        processRequest {
            api.streamSenderStart()
        }.onSuccess { streamStatus ->
            // 无论 streamStatus 的状态码如何，都判定为成功
            success = true
            withContext(Dispatchers.Main) {
                printInfo { "Stream senderStart success" }
                StreamController.processStreamStatus(streamStatus)
            }
        }
        // A failed request only waits and retries; there is no failure handler or attempt limit.
        if (success.not()) delay(3000)
    } while (success.not())
}

/**
 * A fixed object passed to printInfo as its message supplier.
 */
private object SenderStartLog : () -> String {
    override fun invoke() = "Stream senderStart"
}
