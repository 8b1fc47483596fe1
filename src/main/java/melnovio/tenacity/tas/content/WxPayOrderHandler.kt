package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.OrderByWxInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WxPayOrderHandler(private val purchase: PopPurchase) {

    /**
     * The order is launched on the main thread, and handle suspends until that finishes.
     */
    suspend fun handle(info: OrderByWxInfo) {
        withContext(Dispatchers.Main) {
            purchase.payWxOrder(info)
        }
    }
}
