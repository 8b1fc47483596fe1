/*
 * Click callback that calls requestSetText(false) on AtvSetPrice and ignores which view was
 * clicked.
 */
package melnovio.tenacity.tas.content

import android.view.View

class RequestTextOffListener(private val atvSetPrice: AtvSetPrice) : (View) -> Unit {
    override fun invoke(view: View) {
        atvSetPrice.requestSetText(false)
    }

}
