/*
 * Switches to the main dispatcher before applying an accepted voice price to the config.
 */
package melnovio.tenacity.tas.content

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AtvSetPrice.updateVoiceConfigOnMain(price: Int) {
    withContext(Dispatchers.Main) {
        updateVoiceConfig(price)
    }
}
