/*
 * Sends the ali binding details through processRequest; success refreshes self info and failure
 * does not, but both paths reset auth.loadingAli on the main thread.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.requestRefreshSelfInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AtvAuthBindAliRequest(
    private val realName: String,
    private val idCard: String,
    private val ali: String,
    private val phone: String,
    private val auth: AtvAuth
) {
    suspend operator fun invoke() {
        processRequest { api.bindAli(realName, idCard, ali, phone) }
            .onSuccess {
                // On success, self info is refreshed before the loading flag is cleared.
                withContext(Dispatchers.Main) {
                    requestRefreshSelfInfo()
                    auth.loadingAli.value = false
                }
            }
            .onFailure {
                // Failure skips the refresh and only clears loadingAli.
                withContext(Dispatchers.Main) {
                    auth.loadingAli.value = false
                }
            }
    }
}
