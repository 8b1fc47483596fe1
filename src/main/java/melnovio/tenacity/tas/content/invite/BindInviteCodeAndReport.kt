/*
 * Sends the invite-code bind request through processRequest and hands its outcome to onBindSuccess
 * or onBindFailure; both handlers clear the bind-loading flag on the main thread.
 */
package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

suspend fun bindInviteCodeAndReport(
    inviteCode: String,
    summaries: AtvInviteSummaries
) {
    processRequest {
        bindInviteCodeRequest(inviteCode)
    }.onSuccess {
        onBindSuccess(it, summaries)
    }.onFailure {
        onBindFailure(it, summaries)
    }
}
