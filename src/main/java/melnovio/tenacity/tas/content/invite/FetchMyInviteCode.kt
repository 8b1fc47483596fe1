/*
 * Suspends on the shared api client to fetch the user's own invite code result.
 */
package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.SelfInviteCodeInfo

suspend fun fetchMyInviteCode(): ApiResult<SelfInviteCodeInfo> {
    return api.myInviteCode()
}
