/*
 * Covers the home and settings screens under Robolectric: bottom-bar tabs, profile rows that
 * depend on the signed-in gender, theme switching, the version hint, the web page bridge, sign-out
 * and account deletion. Each test signs in through signInAs, launches an activity and drives it
 * with click, idle and waitUntil. Shared LiveData such as appConfig, selfToken and the loading
 * flags tell a test when background work has settled. A screen started from another is checked
 * through the intent Robolectric recorded rather than by running it.
 */
package melnovio.tenacity.tas

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import backend.Backend
import core.AppTheme
import core.SignalSDK
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus
import java.time.Duration
import melnovio.tenacity.tas.content.AtvH5
import melnovio.tenacity.tas.content.AtvHome
import melnovio.tenacity.tas.content.AtvSettings
import melnovio.tenacity.tas.content.AtvSignIn
import melnovio.tenacity.tas.content.ProfileFragment
import melnovio.tenacity.tas.content.conversation.ConversationFragment
import melnovio.tenacity.tas.content.explore.ExploreFragment
import melnovio.tenacity.tas.content.feed.FeedFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {

    private fun home(): AtvHome = launch(AtvHome::class.java)

    private fun tab(home: AtvHome, id: Int): View = home.findViewById<View>(R.id.navigationLayout).findViewById(id)

    /**
     * single fails unless exactly one fragment is visible, so a switch that leaves two fragments
     * shown also fails.
     */
    private fun shown(activity: FragmentActivity) =
        activity.supportFragmentManager.fragments.single { it.isVisible }

    @Test
    fun bottomBarSwitchesTabs() {
        signInAs(2)
        val home = home()
        assertTrue(shown(home) is ExploreFragment)
        // Tabs are switched only after the signal connection reports CONNECTED.
        waitUntil { SignalSDK.connectionStatus.value == ConnectionStatus.CONNECTED }
        click(tab(home, R.id.feedLayout))
        assertTrue(shown(home) is FeedFragment)
        click(tab(home, R.id.conversationLayout))
        assertTrue(shown(home) is ConversationFragment)
        click(tab(home, R.id.profileLayout))
        assertTrue(shown(home) is ProfileFragment)
        click(tab(home, R.id.exploreLayout))
        assertTrue(shown(home) is ExploreFragment)

        // Posting any value to toChatPageEvent must switch to the conversation tab and consume the
        // event by resetting it to null.
        toChatPageEvent.value = Any()
        idle()
        assertTrue(shown(home) is ConversationFragment)
        assertEquals(null, toChatPageEvent.value)
    }

    private fun profileOf(gender: Int): AtvHome {
        signInAs(gender)
        val home = home()
        click(tab(home, R.id.profileLayout))
        // Both the profile refresh and the coin refresh must finish before any row visibility is
        // read.
        waitUntil { refreshSelfLoading.value == false && refreshSelfCoinsLoading.value == false }
        return home
    }

    @Test
    fun profileRowsFollowGender() {
        // Host-only rows: hidden for gender 1 and shown for gender 2, while the balance row does
        // the reverse.
        val hostRows = listOf(R.id.menuPerformance, R.id.menuSetPrice, R.id.menuGirlLv, R.id.menuTask)
        val male = profileOf(1)
        assertEquals(View.VISIBLE, male.findViewById<View>(R.id.menuBalance).visibility)
        hostRows.forEach { assertEquals(View.GONE, male.findViewById<View>(it).visibility) }

        val female = profileOf(2)
        assertEquals(View.GONE, female.findViewById<View>(R.id.menuBalance).visibility)
        hostRows.forEach { assertEquals(View.VISIBLE, female.findViewById<View>(it).visibility) }

        click(female.findViewById(R.id.menuSettings))
        // Only the started intent is checked; the settings screen itself isn't run here.
        assertEquals(AtvSettings::class.java.name, shadowOf(female).nextStartedActivity.component!!.className)
    }

    @Test
    fun themeSwitchRecoloursOpenScreens() {
        val home = profileOf(1)
        val bar = home.findViewById<View>(R.id.navigationLayout)
        // Starts from whichever theme is current, so the assertion holds whatever state earlier
        // tests left.
        val before = AppTheme.appThemeLight
        // The bar's background must be a ColorDrawable, otherwise the cast fails.
        val colour = (bar.background as ColorDrawable).color
        click(home.findViewById(R.id.light))
        assertEquals(!before, AppTheme.appThemeLight)
        assertNotEquals(colour, (bar.background as ColorDrawable).color)
    }

    /**
     * Defaults to a fresh phone, so every call signs in a new account.
     */
    private fun settings(phone: String = newPhone()): AtvSettings {
        signInAs(1, phone)
        return launch(AtvSettings::class.java)
    }

    @Test
    fun settingsShowTheVersionAndTheUpdateHint() {
        val settings = settings()
        waitUntil { appConfig.value != null }
        // With the backend at version 1, the app at 1.0.0 shows no update hint.
        assertEquals("当前版本 1.0.0", settings.findViewById<TextView>(R.id.versionText).text.toString())
        assertEquals(View.GONE, settings.findViewById<View>(R.id.versionUpdate).visibility)
        // Raising the backend version to 2 makes the hint appear. The finally block restores 1
        // even if the wait fails, so later tests see the default.
        Backend.versionNo = 2
        try {
            // Clearing appConfig first makes the wait below observe the new response rather than
            // the cached one.
            appConfig.value = null
            requestAppVersion()
            waitUntil { appConfig.value != null }
        } finally {
            Backend.versionNo = 1
        }
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.versionUpdate).visibility)
    }

    @Test
    fun onlyTheAppsOwnPagesGetTheTokenBridge() {
        val settings = settings()
        settings.findViewById<View>(R.id.menuPrivacy).performClick()
        // The privacy row starts the web screen asynchronously, hence the wait for a recorded
        // intent.
        waitUntil { shadowOf(settings).peekNextStartedActivity() != null }
        val privacy = shadowOf(settings).nextStartedActivity
        fun webOf(intent: Intent) = launch(AtvH5::class.java, intent).findViewById<WebView>(R.id.webView)
        val own = webOf(privacy)
        // The app's own page gets the Android JavaScript interface and never allows mixed content.
        // A page on another host, even with the same fragment path, gets no interface.
        assertNotNull(shadowOf(own).getJavascriptInterface("Android"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, own.settings.mixedContentMode)
        assertNull(shadowOf(webOf(Intent().putExtra("url", "https://elsewhere.example/#/privacyAgreement"))).getJavascriptInterface("Android"))
    }

    @Test
    fun signOutEndsTheSession() {
        val settings = settings()
        click(settings.findViewById(R.id.menuLogout))
        waitUntil { shadowOf(settings).peekNextStartedActivity() != null }
        assertEquals(AtvSignIn::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // Sign-out must clear the token and finish settings after starting the sign-in screen.
        assertTrue(selfToken.isNullOrEmpty())
        assertTrue(settings.isFinishing)
    }

    private fun confirmAfterCountdown(button: Int) {
        // Advances the main looper 11 seconds before tapping, so any timed enabling of the
        // dialog's buttons within that span has already fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        click(ShadowDialog.getLatestDialog().findViewById(button))
    }

    @Test
    fun deletingTheAccountNeedsTwoConfirmations() {
        val phone = newPhone()
        val settings = settings(phone)
        val token = selfToken
        click(settings.findViewById(R.id.menuWriteOff))
        // The first dialog is confirmed and the second cancelled, so the account must survive with
        // its token unchanged and settings still open.
        confirmAfterCountdown(R.id.confirm)
        confirmAfterCountdown(R.id.cancel)
        assertEquals(token, selfToken)
        assertFalse(settings.isFinishing)

        // Confirming both dialogs deletes the account and returns to sign-in with the token
        // cleared.
        click(settings.findViewById(R.id.menuWriteOff))
        confirmAfterCountdown(R.id.confirm)
        confirmAfterCountdown(R.id.confirm)
        waitUntil { shadowOf(settings).peekNextStartedActivity() != null }
        assertEquals(AtvSignIn::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertTrue(selfToken.isNullOrEmpty())

        // Signing in again with the same phone and a valid code must be refused with the tip below
        // and leave no token.
        requestSmsCode(phone)
        waitUntil { sendSmsCodeLoading.value == false }
        requestSignIn(phone, Backend.lastSmsCode(phone)!!)
        waitUntil { signInProcessing.value == false }
        assertEquals("账号已注销", lastTip())
        assertTrue(selfToken.isNullOrEmpty())
    }
}
