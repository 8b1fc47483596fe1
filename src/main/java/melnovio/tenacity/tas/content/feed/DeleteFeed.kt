/*
 * Deletes a feed by its dynamic id; the screen and the list change only when the result reports
 * success, and that work runs on the main thread.
 */
package melnovio.tenacity.tas.content.feed

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.FeedDetailInfo
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.activityFinish
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteFeed(data: FeedDetailInfo) {
    val result = processRequest { api.feedDelete(data.dynamicId) }
    result.onSuccess {
        // Close the detail screen and let the feed list reload
        withContext(Dispatchers.Main) {
            activityFinish(AtvFeedDetail::class.java)
            // A new Any() instance never equals an earlier value, so each deletion sets a distinct
            // value.
            FeedFragment.feedRefreshStickyEvent.value = Any()
        }
    }
}
