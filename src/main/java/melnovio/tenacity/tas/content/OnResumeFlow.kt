/*
 * Fetches the user's coin info and hands a success result to OnResumeSuccess. It then clears the
 * loading flag on the main thread.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OnResumeFlow(
    private val lb: String?,
    private val purchase: PopPurchase
) {
    suspend operator fun invoke() {
        val result = processRequest(SelfCoinInfoRequest())
        result.onSuccess(OnResumeSuccess(lb, purchase))
        withContext(Dispatchers.Main) {
            SelfCoinsLoadingReset().invoke()
        }
    }
}
