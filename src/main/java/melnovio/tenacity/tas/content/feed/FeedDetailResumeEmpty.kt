/*
 * Completes a suspended feed-detail lookup with null, whatever the API result holds, so the caller
 * gets no detail; a continuation may be resumed only once.
 */
package melnovio.tenacity.tas.content.feed

import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.FeedDetailInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class FeedDetailResumeEmpty(
    private val continuation: CancellableContinuation<FeedDetailInfo?>,
) {
    suspend operator fun invoke(result: ApiResult<FeedDetailInfo>) = continuation.resume(null)
}
