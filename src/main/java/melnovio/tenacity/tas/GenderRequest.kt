/*
 * Submits a gender and code to api and returns the untyped ApiResult unchanged.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.ApiResult

internal suspend fun requestGenderUpdate(gender: Int, code: String): ApiResult<Any> {
    return api.selfUserInfoUpdateGender(gender, code)
}
