/*
 * On the main dispatcher, stores the price info in voiceConfigs, then makes contentLayout visible.
 */
package melnovio.tenacity.tas.content

import android.view.View
import melnovio.tenacity.tas.model.SetPriceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AtvSetPrice.showVoicePrice(info: SetPriceInfo) = withContext(Dispatchers.Main) {
    voiceConfigs.value = info
    contentLayout.visibility = View.VISIBLE
}
