/*
 * Logs in through the API with a phone number and code.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.SignInInfo

internal suspend fun signIn(phone: String, code: String): ApiResult<SignInInfo> {
    return api.login(phone, code)
}
