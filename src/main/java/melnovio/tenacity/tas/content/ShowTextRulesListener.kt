/*
 * Click callback that opens a PopAlert with a fixed title and with the info's instructions after
 * getReplaceCurrencyUnitString; a null info or null instructions gives an empty message, and the
 * confirm button only closes the dialog.
 */
package melnovio.tenacity.tas.content

import android.view.View
import melnovio.tenacity.tas.model.SetPriceInfo
import core.getReplaceCurrencyUnitString

class ShowTextRulesListener(private val atvSetPrice: AtvSetPrice, private val info: SetPriceInfo?) :
    (View) -> Unit {
    override fun invoke(view: View) {
        PopAlert.Builder(atvSetPrice)
            .setTitle("规则说明")
            .setMessage(info?.peInstructions?.getReplaceCurrencyUnitString() ?: "")
            .setPositiveButton("确定") { _, _ ->
                // 不做处理
            }
            .show()
    }

}
