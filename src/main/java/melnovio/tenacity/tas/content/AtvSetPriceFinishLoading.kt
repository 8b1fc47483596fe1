/*
 * Clears the loading flag on the main dispatcher once a price request finishes.
 */
package melnovio.tenacity.tas.content

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AtvSetPrice.finishLoading() {
    withContext(Dispatchers.Main) {
        loadingSet.value = false
    }
}
