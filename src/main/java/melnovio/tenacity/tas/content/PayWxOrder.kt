/*
 * Starts WeChat payment and clears its loading flag on the caller's thread.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.OrderByWxInfo

/**
 * 唤起微信支付
 */
fun PopPurchase.payWxOrder(info: OrderByWxInfo) {
    launchBillingFlowByWx(info)
    loadingWxPay.value = false
}
