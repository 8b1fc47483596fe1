/*
 * Publishes the backpack list to backpackGiftList and clears loadingBackpackGift, both on the main
 * dispatcher.
 */
package core

import melnovio.tenacity.tas.model.GiftInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun storeBackpackGiftList(list: List<GiftInfo>?) {
    withContext(Dispatchers.Main) {
        // A null list becomes empty; the list is set before the flag drops, so loading ends with
        // data present.
        backpackGiftList.value = list ?: emptyList()
        loadingBackpackGift.value = false
    }
}
