/*
 * Base class for the Robolectric tests. The companion starts Backend once per class, each test
 * first resets the app's process-wide state, and every screen opened through launch is closed
 * afterwards. Helpers drive the paused main looper: idle runs what is due, while waitUntil and
 * keepIdle let real time pass for background requests. Other helpers act as a user would: they
 * tap, pull to refresh, sign in through the app's own request functions, and open home once the IM
 * is connected.
 */
package melnovio.tenacity.tas

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.Backend
import core.SignalSDK
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus
import io.rong.imlib.RongCoreClient
import melnovio.tenacity.tas.content.AtvHome
import melnovio.tenacity.tas.content.chat.AtvChat
import core.activityList
import core.stopKeepAliveTask
import melnovio.tenacity.tas.content.isSignInShowing
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Base of the app's tests: the app talks to the stand-in backend, and the state the app keeps in
 * memory for the whole process (open activities, cached session, loops) starts empty, as in a new
 * process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /** Before the application starts: App.onCreate already makes requests. */
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // The value Backend.start returns is put in the apiRouting system property.
            System.setProperty("apiRouting", Backend.start())
        }
    }

    @Before
    fun startFresh() {
        // stopKeepAliveTask runs first, so no loop touches the state while it is reset. The
        // sign-in clock is set to Long.MIN_VALUE / 2, far in the past; a current time minus that
        // value still fits in a Long, which would not hold for Long.MIN_VALUE itself.
        stopKeepAliveTask()
        activityList.clear()
        isSignInShowing = false
        // the sign-in page is opened at most once in 2 s, by a clock that starts anew in each test
        Class.forName("melnovio.tenacity.tas.content.RequireSignInPageKt").getDeclaredField("lastSignInPageTime")
            .apply { isAccessible = true }.setLong(null, Long.MIN_VALUE / 2)
        forgetAppConfigs()
        toChatPageEvent.value = null
        // the last message another user received, which a gift layout would replay
        SignalSDK.receivedMessage.value = null
        clearSelfInfo()
        idle()
    }

    /** The app config is fetched once a process: forgotten, the next use fetches it anew. */
    fun forgetAppConfigs() {
        Class.forName("core.ConfigsKt").getDeclaredField("cacheAppConfigs").apply { isAccessible = true }.set(null, null)
    }

    private val opened = mutableListOf<ActivityController<*>>()

    /** Ends what a test left open, as the end of the process would. */
    @After
    fun closeScreens() {
        // runCatching keeps one controller that fails to pause, stop or destroy, such as a screen
        // the test already destroyed, from leaving the others open.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        idle()
    }

    /** Opens a screen as Android would, and closes it after the test. */
    fun <T : Activity> launch(clazz: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(clazz, intent).also { opened += it }.setup().get().also { idle() }

    /** The controller of a screen opened by [launch], to move it through its lifecycle. */
    fun controllerOf(activity: Activity): ActivityController<*> = opened.first { it.get() === activity }

    /**
     * Runs every task already due on the paused main looper without moving its clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds; the app's requests run on other threads. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Polls every 10 ms of real time for at most 15 s and runs the main looper each round, so
        // results posted by background threads are delivered. The final idle runs whatever was
        // posted by the time the condition held.
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
        idle()
    }

    /** Runs the main looper for [millis] of real time, for an answer that must not change what shows. */
    fun keepIdle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
    }

    /**
     * A tap. The app ignores a tap within 700 ms of the view's last one, by a clock that starts
     * near zero here, so the view's mark is set far enough back first.
     */
    fun click(view: View) {
        view.setTag(R.id.tap_interval, -1000L)
        view.performClick()
        idle()
    }

    /** Pull-to-refresh, as the user's swipe ends: the spinner shows and the list's listener runs. */
    fun pull(list: RecyclerView) {
        val swipe = list.parent as SwipeRefreshLayout
        // setRefreshing(true) does not call the listener, so the spinner is set by hand and the
        // private mListener is read by reflection and called. The list's parent must be the
        // SwipeRefreshLayout itself.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    /** Destroys [fragment]'s view and creates it anew, as a return from the back stack would. */
    fun recreateView(fragment: Fragment) {
        // commitNow applies each transaction at once, so the view is destroyed before it is
        // created again.
        fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
        fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
        idle()
    }

    fun lastTip(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * An 11-digit number: 139 plus the last eight digits of nanoTime, left-padded with zeros, so
     * 12345 gives 13900012345.
     */
    fun newPhone() = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')

    /** Signs in with [gender], opens home and waits for the IM to connect as this user. */
    fun home(gender: Int): AtvHome {
        signInAs(gender)
        val home = launch(AtvHome::class.java)
        // Both conditions are needed: the IM must be connected, and connected as the account just
        // signed in.
        waitUntil {
            SignalSDK.connectionStatus.value == ConnectionStatus.CONNECTED &&
                RongCoreClient.getInstance().currentUserId == selfId.toString()
        }
        return home
    }

    fun chat(peer: Peer): AtvChat = launch(AtvChat::class.java, Intent().putExtra("userId", peer.id))

    /** Signs a new account in through the app's own session code, then registers its gender. */
    fun signInAs(gender: Int, phone: String = newPhone(), inviteCode: String = "") {
        // Each request is awaited through its processing flag before the next one starts. The SMS
        // code is the one Backend last recorded for the phone, and !! fails the test if none was
        // sent.
        requestSmsCode(phone)
        waitUntil { sendSmsCodeLoading.value == false }
        requestSignIn(phone, Backend.lastSmsCode(phone)!!)
        waitUntil { signInProcessing.value == false }
        requestSelectGender(gender, inviteCode)
        waitUntil { genderProcessing.value == false }
    }
}
