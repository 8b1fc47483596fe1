/*
 * Publishes preloaded gifts to giftList, clears loadingGift on the main dispatcher, then hands the
 * same list to download.
 */
package core

import melnovio.tenacity.tas.model.GiftInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun storePreloadedGifts(list: List<GiftInfo>?) {
    val preloadList = list ?: emptyList()
    withContext(Dispatchers.Main) {
        giftList.value = preloadList
        loadingGift.value = false
    }
    // Runs only after the main-thread updates complete; a null input downloads an empty list.
    download(preloadList)
}
