/*
 * Starts the Alipay payment flow on the main thread for a created order, then clears the loading
 * flag.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.OrderByAliInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 唤起支付宝支付
 */
suspend fun PopPurchase.payAliOrder(info: OrderByAliInfo) {
    withContext(Dispatchers.Main) {
        launchBillingFlowByAli(info)
        // The flag is reset after the launch call returns.
        loadingAliPay.value = false
    }
}
