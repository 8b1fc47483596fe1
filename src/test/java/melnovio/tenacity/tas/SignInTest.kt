/*
 * Drives the sign-in screen through its views against the test backend. It covers the SMS button's
 * checks and countdown, the order of the input checks before login, and the gender step that leads
 * home. It also covers the terms link into the H5 screen, declining the policy, the one-time
 * sign-out notice, the hidden environment sheet and the profile and coin refresh. requestCode
 * types a phone, taps for a code and reads back the code the backend logged for it.
 */
package melnovio.tenacity.tas

import android.view.View
import android.widget.TextView
import backend.Backend
import core.activityList
import core.writeToDisk
import java.time.Duration
import android.webkit.WebView
import melnovio.tenacity.tas.content.AtvH5
import melnovio.tenacity.tas.content.PopPolicy
import melnovio.tenacity.tas.content.AtvHome
import melnovio.tenacity.tas.content.AtvSignIn
import melnovio.tenacity.tas.content.widgets.MaterialEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper

class SignInTest : AppTest() {

    /**
     * Set by open; view and type read it, so calling either before open throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var screen: AtvSignIn

    private fun open() {
        screen = launch(AtvSignIn::class.java)
    }

    private fun <T : View> view(id: Int): T = screen.findViewById(id)

    /**
     * Writes into the inner input of a MaterialEditText, so the id must belong to that widget.
     */
    private fun type(id: Int, text: String) = view<MaterialEditText>(id).input.setText(text)

    /**
     * Waits for the send flag to settle before reading the code, so the request has been served;
     * the !! fails if no code was logged.
     */
    private fun requestCode(phone: String): String {
        type(R.id.phoneInput, phone)
        click(view(R.id.requireCode))
        waitUntil { sendSmsCodeLoading.value == false }
        return Backend.lastSmsCode(phone)!!
    }

    @Test
    fun smsCodeNeedsPhoneAndCountsDown() {
        open()
        click(view(R.id.requireCode))
        assertEquals("请输入手机号", lastTip())

        val phone = newPhone()
        type(R.id.phoneInput, phone)
        // a second tap while the request runs sends nothing more
        repeat(2) {
            // The tag is reset to -1000 before each tap so both taps are handled alike; only the
            // running request can hold back the second.
            view<View>(R.id.requireCode).setTag(R.id.tap_interval, -1000L)
            view<View>(R.id.requireCode).performClick()
        }
        waitUntil { sendSmsCodeLoading.value == false }
        // smsLog holds one entry per code sent, so a count of one shows the second tap sent
        // nothing.
        assertEquals(1, backend.State.smsLog.count { it.first == phone })
        val requireCode = view<TextView>(R.id.requireCode)
        // The button then shows the seconds left, such as 60s, and stays disabled.
        assertTrue(requireCode.text.matches(Regex("\\d+s")))
        assertFalse(requireCode.isEnabled)
    }

    @Test
    fun aCodeRequestedAgainCountsDownOnceASecond() {
        open()
        val phone = newPhone()
        requestCode(phone)
        val looper = shadowOf(Looper.getMainLooper())
        // Advances the main looper one second at a time, at most 61 times, and stops advancing
        // once the button reads 重新获取.
        repeat(61) { if (view<TextView>(R.id.requireCode).text != "重新获取") looper.idleFor(Duration.ofSeconds(1)) }
        assertEquals("重新获取", view<TextView>(R.id.requireCode).text.toString())
        requestCode(phone)
        // Waits for the first step of the new countdown so the 20 seconds below are counted from
        // 59.
        waitUntil { view<TextView>(R.id.requireCode).text == "59s" }
        // From 59, twenty one-second steps give 39, or 40 if the first step has not fallen yet;
        // two timers would give about 19.
        looper.idleFor(Duration.ofSeconds(20))
        // one step a second: about 20 steps, where two countdowns would take twice as many
        assertTrue(view<TextView>(R.id.requireCode).text.removeSuffix("s").toString().toInt() in 39..40)
    }

    @Test
    fun signInChecksInputsThenRegistersGender() {
        open()
        val phone = newPhone()
        val code = requestCode(phone)

        click(view(R.id.submit))
        // Agreement is checked before the code, so with the box unticked the missing-code tip
        // never shows.
        assertEquals("请先阅读并勾选《用户协议》《隐私政策》", lastTip())
        click(view(R.id.state))
        click(view(R.id.submit))
        assertEquals("请输入验证码", lastTip())

        // Picks a code sure to differ from the real one: 000000, or 111111 if 000000 happens to be
        // the code.
        type(R.id.codeInput, "000000".takeIf { it != code } ?: "111111")
        click(view(R.id.submit))
        waitUntil { signInProcessing.value == false }
        assertEquals("验证码错误", lastTip())
        assertTrue(selfToken.isNullOrEmpty())

        // A new code is requested, so login uses the latest code the backend logged for this
        // phone.
        type(R.id.codeInput, requestCode(phone))
        click(view(R.id.submit))
        waitUntil { signInProcessing.value == false }
        assertFalse(selfToken.isNullOrEmpty())
        assertNotNull(selfId)
        // Signed in but with no gender set, the screen stays and offers the enter step.
        assertEquals(View.VISIBLE, view<View>(R.id.enter).visibility)

        click(view(R.id.enter))
        assertEquals("请选择性别", lastTip())
        click(view(R.id.genderFemale))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        click(view(R.id.enter))
        waitUntil { genderProcessing.value == false }
        // Choosing genderFemale is stored as gender 2 in selfInfo.
        assertEquals(2, selfInfo?.gender)
        assertEquals(AtvHome::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Sign-in finishes itself once home starts.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun registeredUserGoesStraightHome() {
        val phone = newPhone()
        signInAs(1, phone)
        // Clearing the stored profile makes this a fresh sign-in by a user who already has gender
        // 1 on the backend.
        clearSelfInfo()
        open()
        type(R.id.codeInput, requestCode(phone))
        click(view(R.id.state))
        click(view(R.id.submit))
        waitUntil { signInProcessing.value == false }
        // The gender comes back from the backend with the login, so no gender step is needed and
        // home opens directly.
        assertEquals(1, selfInfo?.gender)
        assertEquals(AtvHome::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun termsOpenTheH5Page() {
        open()
        click(view(R.id.termsOfService))
        waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(AtvH5::class.java.name, intent.component!!.className)
        // The terms URL is the H5 routing prefix followed by the page's hash route.
        assertEquals(Backend.start() + "h5/#/platformConvention", intent.getStringExtra("url"))
        val page = launch(AtvH5::class.java, intent)
        // Launching AtvH5 with the captured intent checks that the WebView really loads the URL it
        // was given.
        assertEquals(intent.getStringExtra("url"), shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun decliningThePolicyExitsTheApp() {
        open()
        // The callback does nothing, so the finishing checked below does not come from it.
        PopPolicy.Builder(screen).setCallback { _, _ -> }.create().show()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel).performClick()
        idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun signOutNoticeShowsOnce() {
        // Seeds the message a remote sign-in leaves on disk.
        writeToDisk("logoutMessage", "你的账号在其他设备登录")
        open()
        val notice = ShadowDialog.getLatestDialog()
        assertTrue(notice.isShowing)
        notice.dismiss()
        // Opening again must show no new dialog: the latest is still the dismissed notice, so the
        // message was used up the first time.
        open()
        assertTrue(ShadowDialog.getLatestDialog() === notice)
    }

    @Test
    fun everyEighthTapOpensTheEnvironmentSheet() {
        open()
        val switchEnv = view<View>(R.id.switchEnv)
        // Seven taps must not open the sheet; the latest dialog is noted so the eighth tap's
        // dialog can be told apart as new.
        repeat(7) { switchEnv.performClick() }
        idle()
        val before = ShadowDialog.getLatestDialog()
        switchEnv.performClick()
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet !== before && sheet.isShowing)
    }

    @Test
    fun refreshesProfileAndCoins() {
        signInAs(1)
        // Clearing self first makes the id check below prove that the refresh filled it.
        self.value = null
        requestRefreshSelfInfo()
        requestSelfCoins()
        waitUntil { refreshSelfLoading.value == false && refreshSelfCoinsLoading.value == false }
        assertEquals(selfId, self.value?.id)
        // A new account's balance is the string 0.
        assertEquals("0", selfCoins.value?.balance)
        // No sign-in screen is open, so both refreshes ran with a valid session.
        assertNull(activityList.firstOrNull { it is AtvSignIn })
    }
}
