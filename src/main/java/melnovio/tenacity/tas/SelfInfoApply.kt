/*
 * Publishes a fetched account to self and ends refreshSelfLoading on Dispatchers.Main, then passes
 * it to storeSelfInfo.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.AccountInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applySelfInfo(info: AccountInfo) {
    withContext(Dispatchers.Main) {
        self.value = info
        refreshSelfLoading.value = false
    }
    storeSelfInfo(info)
}
