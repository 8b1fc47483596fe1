/*
 * Checks how the app gets, keeps and loses its session against the test backend. The sealed app
 * config must decrypt, and a one-character change must be refused. An unknown token, or a sign-in
 * from another device, must send the user to sign-in and clear the token. A view that is already
 * showing must get a LiveData value as soon as it observes. A cancelled request must skip its
 * failure handler, and an uploaded file must come back unchanged.
 */
package melnovio.tenacity.tas

import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import backend.Backend
import backend.Sealer
import core.appConfigH5Routing
import core.decrypt
import core.observe
import core.uploadFileToOSS
import core.readByDisk
import core.startKeepAliveTask
import core.stopKeepAliveTask
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.content.AtvSettings
import melnovio.tenacity.tas.content.AtvSignIn
import core.requireAppConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SessionTest : AppTest() {

    @Test
    fun configIsDecryptedAndTamperingRefused() {
        assertTrue(runBlocking { requireAppConfig() })
        // A true result is not enough on its own: the routing value must also be filled from the
        // config, equal to the start address plus h5/.
        assertEquals(Backend.start() + "h5/", appConfigH5Routing)

        val sealed = Sealer.seal("""{"configList":[]}""")
        assertEquals("""{"configList":[]}""", decrypt(sealed["aseSignature"], sealed["rsaSignature"]))
        val aes = sealed["aseSignature"]!!
        // Sets the character at index 20 of the AES part to A, or to B if it already was A, so
        // exactly one character differs and decrypt must give null instead of altered text.
        val tampered = aes.substring(0, 20) + (if (aes[20] == 'A') 'B' else 'A') + aes.substring(21)
        assertNull(decrypt(tampered, sealed["rsaSignature"]))
    }

    @Test
    fun notSignedInAnswerOpensSignIn() {
        // Stores an account whose token matches no backend session, so the refresh below is
        // answered as not signed in.
        storeAccount("not-a-session", 1)
        val settings = launch(AtvSettings::class.java)
        requestRefreshSelfInfo()
        // The loading flag returning to false shows the failed answer was handled before the
        // started screen is checked.
        waitUntil { refreshSelfLoading.value == false }
        assertEquals(AtvSignIn::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertTrue(selfToken.isNullOrEmpty())
    }

    @Test
    fun aViewAlreadyShownObservesAtOnce() {
        val screen = launch(AtvSignIn::class.java)
        val view = TextView(screen).also { (screen.window.decorView as ViewGroup).addView(it) }
        idle()
        var seen: String? = null
        // The view is already attached and the looper idle, so no later attach event can deliver
        // the value; it must come through this observe call.
        MutableLiveData("shown").observe(view, Observer { seen = it })
        idle()
        assertEquals("shown", seen)
    }

    @Test
    fun aCancelledRequestRunsNoFailureHandler() {
        var failed = false
        runBlocking {
            val request = launch {
                processRequest { delay(10_000); ApiResult<Unit>(0, null, null, null) }.onFailure { failed = true }
            }
            // After 100 ms the request is suspended inside its 10 second delay, so cancellation,
            // not completion, ends it.
            delay(100)
            request.cancelAndJoin()
        }
        assertFalse(failed)
    }

    /** Another device's request to the backend. */
    private fun post(path: String, form: String) {
        val connection = URL(Backend.start() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(form.toByteArray()) }
        connection.inputStream.use { it.readBytes() }
    }

    @Test
    fun signInElsewhereEndsThisSession() {
        val phone = newPhone()
        signInAs(1, phone)
        val settings = launch(AtvSettings::class.java)
        // The same phone logs in again from outside the app, and the test expects this to end the
        // app's session, seen on its next keep-alive.
        post("registerSendSmsCode", "phone=$phone")
        post("login", "phone=$phone&code=${Backend.lastSmsCode(phone)}")
        startKeepAliveTask()
        // Both conditions are awaited because the sign-in screen and the cleared token are
        // separate effects of the same logout.
        waitUntil { shadowOf(settings).peekNextStartedActivity() != null && selfToken.isNullOrEmpty() }
        // Stopped before the asserts so the keep-alive task does not go on running after this
        // test.
        stopKeepAliveTask()
        assertEquals(AtvSignIn::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertEquals("你的账号在其他设备登录", readByDisk("logoutMessage"))
    }

    @Test
    fun uploadComesBackByteForByte() {
        signInAs(1)
        // 3000 bytes of index times 7 cut to a byte, e.g. index 40 gives 280, stored as 24, so the
        // bytes vary and any loss or reordering shows.
        val file = File.createTempFile("upload", ".bin").apply { writeBytes(ByteArray(3000) { (it * 7).toByte() }) }
        val url = runBlocking { uploadFileToOSS(file, false) }!!
        val back = runBlocking { api.download(url).bytes() }
        assertArrayEquals(file.readBytes(), back)
    }
}
