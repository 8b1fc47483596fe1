/*
 * Deletes a comment on the server and, on success, updates the view model's list on the main
 * thread, then posts a refresh event; a failed request changes nothing.
 */
package melnovio.tenacity.tas.content.feed

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.FeedCommentInfo
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.postEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FeedDetailViewModel.deleteFeedComment(comment: FeedCommentInfo) {
    val result = processRequest { api.feedCommentDelete(comment.id) }
    result.onSuccess {
        // The list is rebuilt from a fresh copy of snapshot and assigned as a new value, and the
        // refresh event is posted only after that assignment.
        withContext(Dispatchers.Main) {
            // Drop every list entry that belongs to the deleted comment
            snapshot
                .toMutableList()
                .filter { (it.data as? FeedCommentInfo)?.id == comment.id }
                .let { data -> snapshot.toMutableList().also { list -> list.removeAll(data) } }
                .also { data -> dataList.value = data }
            postEvent("refreshFeedDetail")
        }
    }
}
