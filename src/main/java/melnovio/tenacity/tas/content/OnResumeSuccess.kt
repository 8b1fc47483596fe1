/*
 * Success callback for the coin request. It switches to the main thread before running
 * OnResumeCoinUpdate, because that step dismisses the dialog and updates UI state.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.SelfCoinInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OnResumeSuccess(
    private val lb: String?,
    private val purchase: PopPurchase
) : suspend (SelfCoinInfo?) -> Unit {
    override suspend fun invoke(info: SelfCoinInfo?) {
        withContext(Dispatchers.Main) {
            OnResumeCoinUpdate(info, lb, purchase).invoke()
        }
    }
}
