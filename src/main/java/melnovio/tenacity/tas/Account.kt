package melnovio.tenacity.tas

import android.content.Intent

import melnovio.tenacity.tas.content.AtvSignIn
import melnovio.tenacity.tas.model.processRequest

import core.SignalSDK
import core.activityFinishAll
import core.activityList
import core.stopKeepAliveTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun signOut() = processRequest { api.logout() }

suspend fun writeOff() = processRequest { api.userWriteOff() }

/**
 * Clears the local session on the main thread and returns to the sign-in screen.
 */
suspend fun writeOffAndExit() {
    // Activities are started and finished here, so this runs on the main dispatcher.
    withContext(Dispatchers.Main) {
        SignalSDK.disconnect()
        clearSelfInfo()
        stopKeepAliveTask()
        // When no activity is open, sign-in is not started, but every activity is still finished.
        activityList.lastOrNull()?.let {
            it.startActivity(Intent(it, AtvSignIn::class.java))
        }
        activityFinishAll()
    }
}
