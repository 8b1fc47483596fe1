/*
 * Finishes a sign-in: stores the account, fetches the user's own profile and, on the main thread,
 * records the user ID, clears the processing flag and emits the next screen.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.SignInInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import com.bytedance.applog.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleSignIn(signInInfo: SignInInfo) {
    storeAccount(signInInfo.token ?: "", signInInfo.id)
    val result = processRequest { api.selfUserInfo(signInInfo.id) }
    result.onSuccess { info ->
        storeSelfInfo(info)
        withContext(Dispatchers.Main) {
            AppLog.setUserUniqueID(selfId.toString())
            signInProcessing.value = false
            // Accounts without a known gender go to gender selection first
            signInEvent.value = if (info?.gender !in 1..2) "gender" else "home"
            signInEvent.value = null
        }
    }.onFailure {
        // On failure only the processing flag is reset, and no screen event is emitted.
        withContext(Dispatchers.Main) {
            signInProcessing.value = false
        }
    }
}
