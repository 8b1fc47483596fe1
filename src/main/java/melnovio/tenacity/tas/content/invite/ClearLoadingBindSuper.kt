/*
 * Clears the bind-loading flag without the summaries.request() call that the success path adds.
 */
package melnovio.tenacity.tas.content.invite

fun clearLoadingBindSuper(summaries: AtvInviteSummaries) {
    summaries.loadingBindSuper.value = false
}
