/*
 * Publishes loaded feed detail to the view model's feedInfo; callers run it on the main thread.
 */
package melnovio.tenacity.tas.content.feed

import melnovio.tenacity.tas.model.FeedDetailInfo

class FeedInfoUpdate(
    private val viewModel: FeedDetailViewModel,
    private val info: FeedDetailInfo,
) {
    operator fun invoke() {
        viewModel.feedInfo.value = info
    }
}
