/*
 * Switches to the main thread after a failed comment create and turns off the comment-loading flag
 * through FeedCommentCreateLoadingOff.
 */
package melnovio.tenacity.tas.content.feed

import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.FeedCommentInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FeedCommentCreateFailure(
    private val viewModel: FeedDetailViewModel,
) {
    suspend operator fun invoke(result: ApiResult<FeedCommentInfo>): Unit =
        withContext(Dispatchers.Main) {
            FeedCommentCreateLoadingOff(viewModel).invoke()
        }
}
