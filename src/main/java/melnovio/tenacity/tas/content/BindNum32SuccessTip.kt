/*
 * Shows a success tip and refreshes self info before clearing loadingStash.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.requestRefreshSelfInfo
import core.tip

suspend fun AtvAuth.bindNum32SuccessTip() {
    tip("绑定成功")
    requestRefreshSelfInfo()
    loadingStash.value = false
}
