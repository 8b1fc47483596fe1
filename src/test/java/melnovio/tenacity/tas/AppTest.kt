package melnovio.tenacity.tas

import android.os.Looper
import android.view.View
import backend.Backend
import core.activityList
import core.stopKeepAliveTask
import melnovio.tenacity.tas.content.isPopScrapSignInShowing
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Base of the app's tests: the app talks to the stand-in backend, and the state the app keeps in
 * memory for the whole process (open activities, cached session, loops) starts empty, as in a new
 * process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun startFresh() {
        System.setProperty("apiRouting", Backend.start())
        stopKeepAliveTask()
        activityList.clear()
        isPopScrapSignInShowing = false
        clearSelfInfo()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds; the app's requests run on other threads. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
        idle()
    }

    /** A tap; the app ignores a second tap on a view within 700 ms, so that mark is cleared first. */
    fun click(view: View) {
        view.setTag(R.id.tap_interval, null)
        view.performClick()
        idle()
    }

    fun lastTip(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun newPhone() = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')

    /** Signs a new account in through the app's own session code, then registers its gender. */
    fun signInAs(gender: Int, phone: String = newPhone()) {
        requestSmsCode(phone)
        waitUntil { sendSmsCodeLoading.value == false }
        requestSignIn(phone, Backend.lastSmsCode(phone)!!)
        waitUntil { signInProcessing.value == false }
        requestSelectGender(gender, "")
        waitUntil { genderProcessing.value == false }
    }
}
