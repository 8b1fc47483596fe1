/*
 * Switches to the main thread to publish the summary, mark the summary request done and show the
 * content, sharing both done flags with the code path.
 */
package melnovio.tenacity.tas.content.invite

import androidx.core.view.isVisible
import melnovio.tenacity.tas.model.SelfInviteSummaryInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 显示 自身的邀请摘要信息
 */
suspend fun showSelfInviteSummary(
    summaries: AtvInviteSummaries,
    info: SelfInviteSummaryInfo,
    codeDone: Ref.BooleanRef,
    summaryDone: Ref.BooleanRef
) {
    withContext(Dispatchers.Main) {
        summaries.selfInviteSummaryInfo.setValue(info)
        summaryDone.element = true
        // Loading stays on until codeDone is also set: codeDone false with summaryDone true gives
        // true.
        summaries.loadingBase.setValue(!(codeDone.element && summaryDone.element))
        summaries.contentLayout.isVisible = true
    }
}
