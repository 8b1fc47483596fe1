/*
 * After a successful claim, calls summaries.request() and then clears loadingTakeToday, both on
 * the main thread.
 */
package melnovio.tenacity.tas.content.invite

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun takeTodayRewardSuccess(summaries: AtvInviteSummaries, value: Any?) {
    withContext(Dispatchers.Main) {
        summaries.request()
        summaries.loadingTakeToday.value = false
    }
}
