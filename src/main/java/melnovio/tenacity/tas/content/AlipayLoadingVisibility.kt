/*
 * Maps a Boolean to the visibility of the Alipay loading view.
 */
package melnovio.tenacity.tas.content

import android.view.View

/**
 * 支付宝支付加载状态显示
 */
class AlipayLoadingVisibility(private val alipayLoading: View) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        // False gives GONE, so the hidden view takes no layout space.
        alipayLoading.visibility = when(b) {
            true -> View.VISIBLE
            else -> View.GONE
        }

    }
}
