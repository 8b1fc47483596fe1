package melnovio.tenacity.tas.content.invite

import androidx.core.view.isVisible
import melnovio.tenacity.tas.model.SelfInviteCodeInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 显示自身邀请码信息
 */
suspend fun showSelfInviteCode(
    summaries: AtvInviteSummaries,
    info: SelfInviteCodeInfo,
    loadingA: Ref.BooleanRef,
    loadingB: Ref.BooleanRef
) {
    withContext(Dispatchers.Main) {
        summaries.selfInviteCode.setValue(info)
        // Marks the code request done; the loading flag clears only once the summary request,
        // loadingB, has also finished.
        loadingA.element = true
        summaries.loadingBase.setValue(!(loadingA.element && loadingB.element))
        summaries.contentLayout.isVisible = true
    }
}
