package melnovio.tenacity.tas.content.invite

import kotlin.jvm.internal.Ref

// Loading ends only after both requests have finished.
fun updateRequestLoadingState(
    summaryDone: Ref.BooleanRef,
    summaries: AtvInviteSummaries,
    codeDone: Ref.BooleanRef
) {
    summaryDone.element = true
    // Stays true while codeDone is still false, so the later finisher clears it.
    summaries.loadingBase.value = !(codeDone.element && summaryDone.element)
}
