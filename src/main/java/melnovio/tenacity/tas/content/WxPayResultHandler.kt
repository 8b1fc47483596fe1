/*
 * Whatever the result holds, switches to the main dispatcher and sets the purchase's loadingWxPay
 * value to false.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.OrderByWxInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WxPayResultHandler(private val purchase: PopPurchase) {

    suspend fun handle(result: ApiResult<OrderByWxInfo>) {
        withContext(Dispatchers.Main) {
            purchase.loadingWxPay.value = false
        }
    }
}
