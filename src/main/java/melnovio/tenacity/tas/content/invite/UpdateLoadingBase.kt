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
    loadingA: Ref.BooleanRef,
    loadingB: Ref.BooleanRef
) {
    withContext(Dispatchers.Main) {
        // Marks request A finished without touching content, so the loading flag can still clear
        // once B is done.
        loadingA.element = true
        summaries.loadingBase.setValue(!(loadingA.element && loadingB.element))
    }
}
