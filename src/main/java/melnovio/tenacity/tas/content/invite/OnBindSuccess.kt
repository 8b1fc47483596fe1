/*
 * Success path of the bind request: on the main thread, it clears bind loading and calls
 * summaries.request().
 */
package melnovio.tenacity.tas.content.invite

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun onBindSuccess(
    response: Any?,
    summaries: AtvInviteSummaries
) = withContext(Dispatchers.Main) {
    updateBindSuperSuccess(summaries)
}
