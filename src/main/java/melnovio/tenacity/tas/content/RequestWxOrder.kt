package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.OrderByWxInfo

/**
 * 创建微信订单
 */
suspend fun PopPurchase.requestWxOrder(payType: String): ApiResult<OrderByWxInfo> =
    api.createOrderByWx(apiWxPId, apiCost, apiTake, payType, apiCostUnit)
