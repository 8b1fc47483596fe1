/*
 * Switches to the main dispatcher to store a gift list in giftList and then set loadingGift to
 * false.
 */
package core

import melnovio.tenacity.tas.model.GiftInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A null list is stored as an empty list, so giftList gets no null from here.
 */
internal class GiftListDispatch {

    /**
     * 回到主執行緒更新 UI。
     */
    suspend operator fun invoke(list: List<GiftInfo>?) = withContext(Dispatchers.Main) {

        /**
         * 更新禮物清單 UI。
         */
        giftList.value = list ?: listOf()

        /**
         * 關閉載入中旋轉指示。
         */
        loadingGift.value = false
    }
}
