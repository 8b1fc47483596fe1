/*
 * Switches to the main dispatcher to request the backpack gift list again, then sets
 * loadingGiftSend to false.
 */
package core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BackpackGiftDispatch {

    /**
     * 回到主執行緒更新 UI。
     */
    suspend operator fun invoke(result: Any?) = withContext(Dispatchers.Main) {

        /**
         * 重新載入背包禮物清單。
         */
        requestBackpackGiftList()

        /**
         * 關閉載入中旋轉指示。
         */
        loadingGiftSend.value = false
    }
}
