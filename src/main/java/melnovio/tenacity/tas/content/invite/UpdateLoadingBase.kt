package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.SelfInviteCodeInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 更新loading状态
 */
suspend fun updateLoadingBase(
    result: ApiResult<SelfInviteCodeInfo>, summaries: AtvInviteSummaries,
    codeDone: Ref.BooleanRef,
    summaryDone: Ref.BooleanRef
) {
    withContext(Dispatchers.Main) {
        // Marks the code request finished without touching content, so the loading flag can still
        // clear once the summary request is done.
        codeDone.element = true
        summaries.loadingBase.setValue(!(codeDone.element && summaryDone.element))
    }
}
