/*
 * Clears the gift-send loading flag on the main dispatcher when sending a gift fails.
 */
package core

import melnovio.tenacity.tas.model.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun onSendGiftFailure(result: ApiResult<Any>) {
    withContext(Dispatchers.Main) {
        loadingGiftSend.value = false
    }
}
