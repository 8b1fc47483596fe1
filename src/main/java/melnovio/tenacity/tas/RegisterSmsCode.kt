package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.ApiResult

/**
 * Returns the API result unchanged, with no retry or phone checks.
 */
private suspend fun registerSmsCode(phone: String): ApiResult<Any> {
    return api.registerSendSmsCode(phone)
}
