/*
 * Holds a userId and giftId fixed at construction and, on each invoke, returns the ApiResult of
 * api.sendGift unchanged.
 */
package core

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult

internal class GiftSend(
    private val userId: Int,
    private val giftId: Int
) {

    /**
     * 呼叫 API 贈送禮物。
     */
    suspend operator fun invoke(): ApiResult<Any> {

        /**
         * 使用 sendGift。
         */
        return api.sendGift(userId, giftId)
    }
}
