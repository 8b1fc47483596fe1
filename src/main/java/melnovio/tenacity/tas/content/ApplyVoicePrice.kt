/*
 * Runs showVoicePrice on the main dispatcher, and showVoicePrice also switches to Main itself.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.SetPriceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AtvSetPrice.applyVoicePrice(info: SetPriceInfo) = withContext(Dispatchers.Main) {
    showVoicePrice(info)
}
