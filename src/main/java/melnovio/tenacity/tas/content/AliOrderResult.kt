/*
 * Clears the Alipay loading flag once an order request has returned.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.OrderByAliInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 支付宝订单请求结束后隐藏加载状态
 */
suspend fun PopPurchase.aliOrderResult(result: ApiResult<OrderByAliInfo>) {
    // Switching to Main lets a caller on a background coroutine update the flag on the UI thread.
    withContext(Dispatchers.Main) {
        loadingAliPay.value = false
    }
}
