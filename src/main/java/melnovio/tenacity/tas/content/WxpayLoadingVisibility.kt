/*
 * Maps a Boolean to the visibility of the WeChat Pay loading view.
 */
package melnovio.tenacity.tas.content

import android.view.View

/**
 * 微信支付加载状态显示
 */
class WxpayLoadingVisibility(private val wxpayLoading: View) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        // False gives GONE, so no space is left behind.
        wxpayLoading.visibility = when(b) {
            true -> View.VISIBLE
            else -> View.GONE
        }

    }
}
