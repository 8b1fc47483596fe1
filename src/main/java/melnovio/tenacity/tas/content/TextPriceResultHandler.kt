/*
 * Suspending result handler that switches to Dispatchers.Main and runs SetTextConfigOnMain with
 * the fetched info, so the view update happens on the UI thread.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.SetPriceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TextPriceResultHandler(private val atvSetPrice: AtvSetPrice) : suspend (SetPriceInfo) -> Unit {
    override suspend fun invoke(info: SetPriceInfo) {
        withContext(Dispatchers.Main, SetTextConfigOnMain(atvSetPrice, info))
    }
}
