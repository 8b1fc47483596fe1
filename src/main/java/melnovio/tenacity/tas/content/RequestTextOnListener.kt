/*
 * Click callback that calls requestSetText(true) on AtvSetPrice and ignores which view was
 * clicked.
 */
package melnovio.tenacity.tas.content

import android.view.View

class RequestTextOnListener(private val atvSetPrice: AtvSetPrice) : (View) -> Unit {
    override fun invoke(view: View) {
        atvSetPrice.requestSetText(true)
    }

}
