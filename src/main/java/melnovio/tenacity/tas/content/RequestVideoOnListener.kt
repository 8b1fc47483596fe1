/*
 * Click callback that calls requestSetVideo(true) on AtvSetPrice and ignores which view was
 * clicked.
 */
package melnovio.tenacity.tas.content

import android.view.View

class RequestVideoOnListener(
    private val atvSetPrice: AtvSetPrice
) : (View) -> Unit {
    override fun invoke(view: View) {
        atvSetPrice.requestSetVideo(true)
    }

}
