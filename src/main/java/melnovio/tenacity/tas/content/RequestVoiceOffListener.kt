/*
 * Click callback that calls requestSetVoice(false) on AtvSetPrice and ignores which view was
 * clicked.
 */
package melnovio.tenacity.tas.content

import android.view.View

class RequestVoiceOffListener(
    private val atvSetPrice: AtvSetPrice
) : (View) -> Unit {
    override fun invoke(view: View) {
        atvSetPrice.requestSetVoice(false)
    }

}
