/*
 * Called from onBindSuccess on the main thread: it clears bind loading first, then calls
 * summaries.request().
 */
package melnovio.tenacity.tas.content.invite

fun updateBindSuperSuccess(summaries: AtvInviteSummaries) {
    summaries.loadingBindSuper.value = false
    summaries.request()
}
