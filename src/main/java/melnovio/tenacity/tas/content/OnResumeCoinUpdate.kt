/*
 * Compares a freshly fetched coin balance with the earlier balance lb. On any difference it
 * publishes the new info, closes the purchase dialog and refreshes self info.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.SelfCoinInfo

import melnovio.tenacity.tas.requestRefreshSelfInfo
import melnovio.tenacity.tas.selfCoins

import core.printInfo
import core.tip

internal class OnResumeCoinUpdate(
    private val info: SelfCoinInfo?,
    private val lb: String?,
    private val purchase: PopPurchase
) {
    suspend operator fun invoke() {
        printInfo(OnResumeRespLog(lb, info))
        if (info?.balance != lb) {
            printInfo(OnResumeDismissLog(lb))
            selfCoins.value = info
            purchase.dismissAllowingStateLoss()
            requestRefreshSelfInfo()
        }
        // The tip needs both values present and a larger new balance. For example, lb "10" and
        // balance "16.5" show it, while an equal or lower value does not.
        if (info?.balance != null && lb != null && info.balance.toDouble() > lb.toDouble()) {
            tip("支付成功")
        }
    }
}
