/*
 * Checks where the app goes on start: a new install goes to sign-in, and a stored profile goes to
 * home or sign-in by its gender. The message launcher always passes on to the main launcher and
 * posts a chat-page event only when its intent marks a notification. launchedBy starts the
 * launcher, asserts that it finished, and returns the next screen it started.
 */
package melnovio.tenacity.tas

import android.content.Intent
import core.writeToDisk
import melnovio.tenacity.tas.content.AtvHome
import melnovio.tenacity.tas.content.AtvSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    private fun launchedBy(intent: Intent? = null): Intent {
        val launcher = launch(AtvLauncher::class.java, intent)
        // Each launch must finish the launcher, since it only routes.
        assertTrue(launcher.isFinishing)
        return shadowOf(launcher).nextStartedActivity
    }

    @Test
    fun newInstallLandsOnSignIn() {
        assertEquals(AtvSignIn::class.java.name, launchedBy().component!!.className)
    }

    @Test
    fun storedSelfInfoRoutesByGender() {
        writeToDisk("selfInfo", """{"id":7,"roomNo":7,"gender":2}""")
        assertEquals(AtvHome::class.java.name, launchedBy().component!!.className)
        // Cleared before the second write so only the gender 0 profile is stored.
        clearSelfInfo()
        writeToDisk("selfInfo", """{"id":7,"roomNo":7,"gender":0}""")
        // Gender 0 counts as no gender chosen, so the user goes back to sign-in.
        assertEquals(AtvSignIn::class.java.name, launchedBy().component!!.className)
    }

    @Test
    fun messageNotificationPostsChatPageEvent() {
        // Reset first so a value left by an earlier test cannot pass the null check.
        toChatPageEvent.value = null
        val plain = launch(AtvLauncherMessage::class.java)
        assertNull(toChatPageEvent.value)
        assertEquals(AtvLauncher::class.java.name, shadowOf(plain).nextStartedActivity.component!!.className)

        val intent = Intent().putExtra("notification", "1")
        val tapped = launch(AtvLauncherMessage::class.java, intent)
        assertTrue(toChatPageEvent.value != null)
        assertEquals(AtvLauncher::class.java.name, shadowOf(tapped).nextStartedActivity.component!!.className)
        assertTrue(tapped.isFinishing)
    }
}
