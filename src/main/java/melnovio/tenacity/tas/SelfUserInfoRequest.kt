/*
 * Fetches account info by calling selfUserInfo without any id argument, returning its result.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.AccountInfo
import melnovio.tenacity.tas.model.ApiResult

internal suspend fun requestSelfUserInfo(): ApiResult<AccountInfo> {
    return api.selfUserInfo()
}
