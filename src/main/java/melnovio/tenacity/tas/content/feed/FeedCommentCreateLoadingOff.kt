/*
 * Clears the view model's comment-loading flag; callers switch to the main thread first.
 */
package melnovio.tenacity.tas.content.feed

class FeedCommentCreateLoadingOff(
    private val viewModel: FeedDetailViewModel,
) {
    operator fun invoke() {
        viewModel.loadingComment.value = false
    }
}
