package melnovio.tenacity.tas.content

import android.content.Intent

import melnovio.tenacity.tas.clearSelfInfo

import core.activityList
import core.appScope

import kotlinx.coroutines.Dispatchers

private var intervalSi = 0L
fun requireSignInPage() {
    appScope.launch(Dispatchers.Main) {
        // Calls within 2000 ms of the last accepted one are dropped; the timestamp is updated even
        // when the popup check then skips.
        if (System.currentTimeMillis() - intervalSi < 2000) {
            return@launch
        }
        intervalSi = System.currentTimeMillis()
        if (isPopScrapSignInShowing) {
            return@launch
        }
        activityList.lastOrNull()?.apply {
            clearSelfInfo()
            startActivity(Intent(this, AtvSignIn::class.java))
        }
    }
}
