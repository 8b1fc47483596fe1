/*
 * Sends the delete for videoId through processRequest. On success, dataList and videoId go to
 * media.removeSelfVideo; on failure, only media.loading is reset to false.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.model.UserVideoInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

internal class DeleteSelfVideoTask(
    private val media: PopUserMedia,
    private val dataList: List<UserVideoInfo>,
    private val videoId: Int?
) {

    suspend operator fun invoke() {
        // A null videoId is passed through to the delete call as it is.
        processRequest { deleteSelfVideo(videoId) }
            .onSuccess { media.removeSelfVideo(dataList, videoId) }
            .onFailure { media.loading.value = false }
    }

}
