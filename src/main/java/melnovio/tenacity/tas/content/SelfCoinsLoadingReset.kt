/*
 * Sets the shared refreshSelfCoinsLoading flag to false, which ends the loading state.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.refreshSelfCoinsLoading

internal class SelfCoinsLoadingReset : suspend () -> Unit {
    override suspend fun invoke() {
        refreshSelfCoinsLoading.value = false
    }
}
