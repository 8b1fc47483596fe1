/*
 * Handles the WeChat Pay button click and gates payment on the agreement checkbox.
 */
package melnovio.tenacity.tas.content

import android.view.View
import android.widget.ImageView
import core.tip

/**
 * 微信支付按钮点击事件
 */
class ClickWxPay(
    private val state: ImageView,
    private val purchase: PopPurchase
) : (View) -> Unit {
    override fun invoke(it: View) {
        /**
         * 微信支付
         */
        when(state.tag) {
            // A null, false or non-Boolean tag falls through to the tip asking the user to check
            // the agreement.
            true -> purchase.requestWxPay()
            else -> tip("请先阅读并勾选《充值服务协议》")
        }
    }

}
