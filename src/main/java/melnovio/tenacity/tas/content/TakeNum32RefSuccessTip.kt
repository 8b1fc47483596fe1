/*
 * Puts the looked-up value into the num32Ref input and state.
 */
package melnovio.tenacity.tas.content

import core.tip

suspend fun AtvAuth.takeNum32RefSuccessTip(backCardInfo: String?, num32: String) {
    // A null or empty value only adds this tip; the lines below still store it.
    if (backCardInfo.isNullOrEmpty()) tip("$num32 未查询到对应开户行")
    num32Ref.input.setText(backCardInfo)
    num32Ref.input.setTag(backCardInfo)
    this.backCardInfo = backCardInfo
    loadingTakeNum32Ref.value = false
}
