/*
 * Stores app configuration in the shared appConfig value, assigning it on Dispatchers.Main while
 * the caller suspends.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.AppConfigInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun storeAppVersion(info: AppConfigInfo) {
    withContext(Dispatchers.Main) {
        appConfig.value = info
    }
}
