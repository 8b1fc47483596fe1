/*
 * Delivers a loaded feed detail by storing it in the view model on the main thread, then resuming
 * the waiting continuation with it.
 */
package melnovio.tenacity.tas.content.feed

import melnovio.tenacity.tas.model.FeedDetailInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FeedDetailResume(
    private val viewModel: FeedDetailViewModel,
    private val continuation: CancellableContinuation<FeedDetailInfo?>,
) {
    suspend operator fun invoke(info: FeedDetailInfo) {
        withContext(Dispatchers.Main) {
            FeedInfoUpdate(viewModel, info).invoke()
        }

        // Runs only after the update finishes, so the resumed caller already sees the new
        // feedInfo.
        continuation.resume(info)
    }
}
