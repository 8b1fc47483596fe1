/*
 * Handles the Alipay button click and starts payment only after the agreement box is checked.
 */
package melnovio.tenacity.tas.content

import android.view.View
import android.widget.ImageView
import core.tip

/**
 * 支付宝支付按钮点击事件
 */
class ClickAliPay(
    private val state: ImageView,
    private val purchase: PopPurchase
) : (View) -> Unit {
    override fun invoke(it: View) {
        // The checked state is kept in the ImageView tag, and only the Boolean true proceeds.
        when(state.tag) {
            true -> purchase.requestAliPay()
            else -> tip("请先阅读并勾选《充值服务协议》")
        }

    }

}
