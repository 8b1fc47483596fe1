/*
 * Click callback that calls requestSetVideo(false) on AtvSetPrice and ignores which view was
 * clicked.
 */
package melnovio.tenacity.tas.content

import android.view.View

class RequestVideoOffListener(
    private val atvSetPrice: AtvSetPrice
) : (View) -> Unit {
    override fun invoke(view: View) {
        atvSetPrice.requestSetVideo(false)
    }

}
