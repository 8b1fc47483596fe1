/*
 * Clears the comment-loading flag and shows a success tip, worded as a reply when replyCommentId
 * is non-null and as a comment otherwise.
 */
package melnovio.tenacity.tas.content.feed

import core.tip

class FeedCommentCreateTip(
    private val viewModel: FeedDetailViewModel,
    private val replyCommentId: Int?,
) {
    operator fun invoke() {
        viewModel.loadingComment.value = false
        val what = replyCommentId?.let { "回复" } ?: "评论"
        tip(what + "成功.请耐心等待人工审核.")
    }
}
