/*
 * Sends a new comment or reply for the view model's feed and returns the raw API result, leaving
 * success and failure handling to the caller.
 */
package melnovio.tenacity.tas.content.feed

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.FeedCommentInfo

class FeedCommentCreateRequest(
    private val viewModel: FeedDetailViewModel,
    private val replyCommentId: Int?,
    private val content: String
) {
    /**
     * For example, replyCommentId = 5 sends type 2 with id 5, while null sends type 1 with a null
     * id.
     */
    suspend operator fun invoke(): ApiResult<FeedCommentInfo> {
        // 2 = reply to a comment, 1 = top-level comment
        val commentType = if (replyCommentId != null) 2 else 1
        return api.feedCommentCreate(
            viewModel.feedId,
            commentType,
            replyCommentId,
            content
        )
    }
}
