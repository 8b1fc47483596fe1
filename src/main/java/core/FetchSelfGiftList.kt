/*
 * Requests the gift list for selfId from api.giftList, passing 0 when selfId is null.
 */
package core

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.GiftInfo
import melnovio.tenacity.tas.selfId

suspend fun fetchSelfGiftList(): ApiResult<List<GiftInfo>> {
    return api.giftList(selfId ?: 0)
}
