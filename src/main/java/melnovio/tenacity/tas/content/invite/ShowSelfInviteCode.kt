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
    codeDone: Ref.BooleanRef,
    summaryDone: Ref.BooleanRef
) {
    withContext(Dispatchers.Main) {
        summaries.selfInviteCode.setValue(info)
        // Marks the code request done; the loading flag clears only once the summary request,
        // summaryDone, has also finished.
        codeDone.element = true
        summaries.loadingBase.setValue(!(codeDone.element && summaryDone.element))
        summaries.contentLayout.isVisible = true
    }
}
