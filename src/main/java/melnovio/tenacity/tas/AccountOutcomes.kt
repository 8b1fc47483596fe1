/*
 * Runs two account requests and moves their results onto the main thread. selectGenderOutcome
 * stores the refreshed self info and then calls finishGenderSelect, while requestSelfCoinsOutcome
 * writes the coin balance. On failure each only clears its own in-progress flag.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.AccountInfo
import melnovio.tenacity.tas.model.SelfCoinInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun selectGenderOutcome() {
    // A success whose value is null throws at the !! before anything is stored.
    processRequest { requestSelfUserInfo() }.onSuccess { info ->
        handleGenderInfo(info!!)
    }.onFailure {
        // On failure only the processing flag is cleared; stored account info is left unchanged.
        setGenderProcessingOff()
    }
}

// Stores the returned account info before switching to the main thread.
private suspend fun handleGenderInfo(info: AccountInfo) {
    storeSelfInfo(info)
    withContext(Dispatchers.Main) {
        // Runs on Dispatchers.Main only after storeSelfInfo has returned.
        finishGenderSelect()
    }
}

internal suspend fun setGenderProcessingOff() {
    withContext(Dispatchers.Main) {
        genderProcessing.value = false
    }
}

internal suspend fun requestSelfCoinsOutcome() {
    // This function never sets refreshSelfCoinsLoading to true; it only clears it, on both
    // outcomes.
    processRequest {
        api.selfUserCoinInfo()
    }.onSuccess { _selfCoins ->
        handleSelfCoins(_selfCoins!!)
    }.onFailure {
        setRefreshSelfCoinsLoadingOff()
    }
}

private suspend fun handleSelfCoins(_selfCoins: SelfCoinInfo) {
    // Coins and the loading flag change in one main-thread block, so no main-thread reader sees
    // loading finished with old coins.
    withContext(Dispatchers.Main) {
        selfCoins.value = _selfCoins
        refreshSelfCoinsLoading.value = false
    }
}

private suspend fun setRefreshSelfCoinsLoadingOff() {
    // On failure the last coin value stays.
    withContext(Dispatchers.Main) {
        refreshSelfCoinsLoading.value = false
    }
}
