package melnovio.tenacity.tas.content.invite

import kotlin.jvm.internal.Ref

// Loading ends only after both requests have finished.
fun updateRequestLoadingState(
    loadingB: Ref.BooleanRef,
    summaries: AtvInviteSummaries,
    loadingA: Ref.BooleanRef
) {
    loadingB.element = true
    // Stays true while loadingA is still false, so the later finisher clears it.
    summaries.loadingBase.value = !(loadingA.element && loadingB.element)
}
