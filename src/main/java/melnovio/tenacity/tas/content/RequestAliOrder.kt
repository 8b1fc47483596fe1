package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.OrderByAliInfo

/**
 * 创建支付宝订单
 */
suspend fun PopPurchase.requestAliOrder(): ApiResult<OrderByAliInfo> = api.createOrderByAli(apiAliPId)
