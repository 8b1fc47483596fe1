/*
 * Sends a video price request and applies the price locally only if the request succeeds.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

internal suspend fun AtvSetPrice.requestSetVideo(price: Int) {
    processRequest { requestSetVideoApi(price) }.onSuccess {
        updateVideoConfigOnMain(price)
    }
    // Runs whether or not the request succeeded, so loading ends either way.
    finishLoading()
}
