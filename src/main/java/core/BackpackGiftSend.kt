/*
 * Holds a userId and giftId fixed at construction and, on each invoke, passes them to
 * api.sendBackpackGift and returns its ApiResult unchanged.
 */
package core

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult

internal class BackpackGiftSend(
    private val userId: Int,
    private val giftId: Int
) {

    /**
     * 呼叫 API 贈送背包禮物。
     */
    suspend operator fun invoke(): ApiResult<Any> {

        /**
         * 使用 sendBackpackGift。
         */
        return api.sendBackpackGift(userId, giftId)
    }
}
