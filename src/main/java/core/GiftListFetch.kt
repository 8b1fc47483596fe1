/*
 * Holds a memberId fixed at construction and, on each invoke, returns the ApiResult of
 * api.giftList for it unchanged.
 */
package core

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.GiftInfo

internal class GiftListFetch(private val memberId: Int) {

    /**
     * 呼叫 API 取得禮物清單。
     */
    suspend operator fun invoke(): ApiResult<List<GiftInfo>> {

        /**
         * 呼叫 API。
         */
        return api.giftList(memberId)
    }
}
