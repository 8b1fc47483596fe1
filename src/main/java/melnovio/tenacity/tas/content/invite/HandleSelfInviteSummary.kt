/*
 * Marks the self-summary request as finished on the main thread. loadingBase is cleared only once
 * codeDone is also true, so this request and the invite-code request coordinate through the two
 * shared flags.
 */
package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.SelfInviteSummaryInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun handleSelfInviteSummary(
    selfInviteSummary: ApiResult<SelfInviteSummaryInfo>,
    summaryDone: Ref.BooleanRef,
    summaries: AtvInviteSummaries,
    codeDone: Ref.BooleanRef
) {
    withContext(Dispatchers.Main) {
        updateRequestLoadingState(summaryDone, summaries, codeDone)
    }
}
