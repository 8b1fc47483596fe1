/*
 * Fetches an invite code's info through api.takeInviteCodeInfo and returns the ApiResult
 * unchanged.
 */
package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.InviteCodeInfo

suspend fun takeInviteCodeInfoRequest(inviteCode: String): ApiResult<InviteCodeInfo> {
    return api.takeInviteCodeInfo(inviteCode)
}
