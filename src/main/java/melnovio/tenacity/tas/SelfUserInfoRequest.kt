package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.AccountInfo
import melnovio.tenacity.tas.model.ApiResult

/**
 * Calls selfUserInfo with no id, unlike requestSelfInfoResult, which passes selfId.
 */
private suspend fun requestSelfUserInfo(): ApiResult<AccountInfo> {
    return api.selfUserInfo()
}
