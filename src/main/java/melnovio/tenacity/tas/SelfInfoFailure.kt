/*
 * Clears refreshSelfLoading on Dispatchers.Main, leaving self and stored account data untouched.
 */
package melnovio.tenacity.tas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearSelfInfoLoading() {
    withContext(Dispatchers.Main) {
        refreshSelfLoading.value = false
    }
}
