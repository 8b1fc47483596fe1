/*
 * Click callback that calls requestSetVoice(true) on AtvSetPrice and ignores which view was
 * clicked.
 */
package melnovio.tenacity.tas.content

import android.view.View

class RequestVoiceOnListener(
    private val atvSetPrice: AtvSetPrice
) : (View) -> Unit {
    override fun invoke(view: View) {
        atvSetPrice.requestSetVoice(true)
    }

}
