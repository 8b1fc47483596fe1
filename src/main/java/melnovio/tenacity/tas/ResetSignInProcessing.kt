/*
 * Clears the sign-in processing flag on the main thread, whatever the given result holds.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.SignInInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resetSignInProcessing(result: ApiResult<SignInInfo>) {
    withContext(Dispatchers.Main) {
        signInProcessing.value = false
    }
}
