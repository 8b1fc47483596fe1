/*
 * After a failed claim, switches to the main thread and sets loadingTakeToday back to false.
 */
package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.model.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun takeTodayRewardFailure(summaries: AtvInviteSummaries, result: ApiResult<Any>) {
    withContext(Dispatchers.Main) {
        summaries.loadingTakeToday.value = false
    }
}
