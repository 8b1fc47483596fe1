/*
 * Requests the account for selfId from api, sending 0 when selfId is null.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.AccountInfo
import melnovio.tenacity.tas.model.ApiResult

internal suspend fun requestSelfInfoResult(): ApiResult<AccountInfo> {
    return api.selfUserInfo(selfId ?: 0)
}
