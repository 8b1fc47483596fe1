/*
 * Sends a voice price request and applies the price locally only if the request succeeds.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

internal suspend fun AtvSetPrice.requestSetVoice(price: Int) {
    processRequest { requestSetVoiceApi(price) }.onSuccess {
        updateVoiceConfigOnMain(price)
    }
    // Runs whether or not the request succeeded, so loading ends either way.
    finishLoading()
}
