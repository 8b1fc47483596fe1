/*
 * Requests feed detail for an id and hands the outcome, together with the caller's continuation,
 * to either FeedDetailResume or FeedDetailResumeEmpty.
 */
package melnovio.tenacity.tas.content.feed

import melnovio.tenacity.tas.model.FeedDetailInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import kotlinx.coroutines.CancellableContinuation

suspend fun requireFeedInfoBody(
    feedId: Int,
    continuation: CancellableContinuation<FeedDetailInfo?>,
    model: FeedDetailViewModel
) {
    val result = processRequest { FeedDetailRequest(feedId)() }
    // A null info on success reaches neither FeedDetailResume nor anything else in this block.
    val successResult = result.onSuccess { it?.let { info -> FeedDetailResume(model, continuation)(info) } }
    successResult.onFailure { FeedDetailResumeEmpty(continuation)(it) }
}
