/*
 * Sends the user to the sign-in screen from any thread, clearing the stored account first, and
 * collapses repeated calls within two seconds into one.
 */
package melnovio.tenacity.tas.content

import android.content.Intent

import melnovio.tenacity.tas.clearSelfInfo

import core.activityList
import core.appScope

import kotlinx.coroutines.Dispatchers

private var lastSignInPageTime = 0L
fun requireSignInPage() {
    appScope.launch(Dispatchers.Main) {
        // Calls within 2000 ms of the last accepted one are dropped; the timestamp is updated even
        // when the sign-in screen is already showing and the call then skips.
        if (System.currentTimeMillis() - lastSignInPageTime < 2000) {
            return@launch
        }
        lastSignInPageTime = System.currentTimeMillis()
        if (isSignInShowing) {
            return@launch
        }
        // The newest activity in activityList starts it; if the list is empty, nothing is cleared
        // or opened.
        activityList.lastOrNull()?.apply {
            clearSelfInfo()
            startActivity(Intent(this, AtvSignIn::class.java))
        }
    }
}
