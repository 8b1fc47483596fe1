/*
 * Switches to the main dispatcher and only sets loadingGift to false, so giftList keeps its
 * previous contents.
 */
package core

import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.GiftInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GiftListFailure {

    /**
     * 回到主執行緒關閉載入中旋轉指示。
     */
    suspend operator fun invoke(result: ApiResult<List<GiftInfo>>) = withContext(Dispatchers.Main) {
        loadingGift.value = false
    }
}
