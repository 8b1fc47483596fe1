/*
 * Fetches app configuration through api and returns the ApiResult wrapper unchanged.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.AppConfigInfo

internal suspend fun requestAppVersionResult(): ApiResult<AppConfigInfo> {
    return api.appConfigs()
}
