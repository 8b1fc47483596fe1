package melnovio.tenacity.tas

import android.os.Looper
import backend.Backend
import core.activityList
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's tests: the app talks to the stand-in backend, and the process-wide state the
 * app keeps in memory (open activities, cached session) starts empty, as in a new process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun startFresh() {
        System.setProperty("apiRouting", Backend.start())
        activityList.clear()
        clearSelfInfo()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
