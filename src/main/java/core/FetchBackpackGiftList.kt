/*
 * Returns the ApiResult from api.backpackGiftList unchanged, adding no handling of its own.
 */
package core

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.GiftInfo

suspend fun fetchBackpackGiftList(): ApiResult<List<GiftInfo>> {
    return api.backpackGiftList()
}
