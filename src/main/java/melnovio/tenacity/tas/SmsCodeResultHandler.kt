/*
 * Ends the SMS-code loading state by setting its flag to false on the main dispatcher, whatever
 * the result.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.ApiResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleSmsCodeResult(
    result: ApiResult<Any>,
) {
    withContext(Dispatchers.Main) {
        sendSmsCodeLoading.value = false
    }
}
