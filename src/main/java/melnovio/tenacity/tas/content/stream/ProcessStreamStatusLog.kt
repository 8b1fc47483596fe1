package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.model.StreamStatus

/**
 * Reads currentStatus when invoked, so it must run before currentStatus is replaced.
 */
internal class ProcessStreamStatusLog(private val newValue: StreamStatus?) : () -> String {
    override fun invoke(): String {
        val oldStatus = StreamController.currentStatus?.callStatus
        val newStatus = newValue?.callStatus
        return "Stream processStreamStatus $oldStatus -> $newStatus"
    }
}
