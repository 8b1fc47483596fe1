/*
 * Switches to the main dispatcher and only sets loadingGiftSend to false, without requesting the
 * backpack gift list again.
 */
package core

import melnovio.tenacity.tas.model.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BackpackGiftFailure {

    /**
     * 回到主執行緒關閉載入中旋轉指示。
     */
    suspend operator fun invoke(result: ApiResult<Any>) = withContext(Dispatchers.Main) {
        loadingGiftSend.value = false
    }
}
