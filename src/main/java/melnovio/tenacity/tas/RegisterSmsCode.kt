/*
 * Asks the API to send a registration SMS code to a phone number.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.ApiResult

internal suspend fun registerSmsCode(phone: String): ApiResult<Any> {
    return api.registerSendSmsCode(phone)
}
