/*
 * Clears the loadingBackpackGift flag on the main dispatcher, whatever the given result holds.
 */
package core

import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.GiftInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun finishBackpackGiftList(result: ApiResult<List<GiftInfo>>) {
    // withContext suspends until the flag is written, so callers resume only after loading ends.
    withContext(Dispatchers.Main) {
        loadingBackpackGift.value = false
    }
}
