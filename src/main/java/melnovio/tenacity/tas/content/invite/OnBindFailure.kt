/*
 * Failure path of the bind request: it switches to the main thread and clears the bind-loading
 * flag.
 */
package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.model.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun onBindFailure(
    error: ApiResult<Any>,
    summaries: AtvInviteSummaries
) = withContext(Dispatchers.Main) {
    clearLoadingBindSuper(summaries)
}
