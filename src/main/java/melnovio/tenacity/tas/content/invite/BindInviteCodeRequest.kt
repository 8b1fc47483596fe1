/*
 * Passes the invite code to api.bindInviteCode and returns its ApiResult unchanged.
 */
package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult

suspend fun bindInviteCodeRequest(inviteCode: String): ApiResult<Any> {
    return api.bindInviteCode(inviteCode)
}
