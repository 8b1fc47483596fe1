/*
 * Switches to the main thread and hands off to FeedCommentCreateTip, which clears the loading flag
 * and shows the confirmation tip.
 */
package melnovio.tenacity.tas.content.feed

import melnovio.tenacity.tas.model.FeedCommentInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FeedCommentCreateSuccess(
    private val viewModel: FeedDetailViewModel,
    private val replyCommentId: Int?,
) {
    suspend operator fun invoke(info: FeedCommentInfo): Unit = withContext(Dispatchers.Main) {
        FeedCommentCreateTip(viewModel, replyCommentId).invoke()
    }
}
