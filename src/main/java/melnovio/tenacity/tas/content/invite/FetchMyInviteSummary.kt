/*
 * Suspends on the shared api client for the user's own invite summary result.
 */
package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.SelfInviteSummaryInfo

suspend fun fetchMyInviteSummary(): ApiResult<SelfInviteSummaryInfo> {
    return api.myInviteSummaryInfo()
}
