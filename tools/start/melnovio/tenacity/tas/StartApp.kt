/*
 * Drives a Robolectric run of the app from its launcher screen to the screen it settles on, then
 * renders that screen. The backend starts once, before any activity exists. The single method then
 * idles the main looper and swaps in whichever activity the current one started, until none is
 * started. Finally it draws the last activity's decor view, plus any showing dialog centred over a
 * dimmed layer, into a PNG.
 */
package melnovio.tenacity.tas

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import backend.Backend
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start here: Robolectric is its host. Starts the stand-in backend, points the app at it,
 * runs the manifest's launcher activity, follows it to the screen it opens and writes a screenshot
 * of that screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    companion object {
        /** Before the application starts: App.onCreate already makes requests. */
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // The string Backend.start returns becomes the apiRouting system property, which must
            // exist before the first activity is built.
            System.setProperty("apiRouting", Backend.start())
        }
    }

    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(AtvLauncher::class.java).setup().get()
        while (true) {
            // Idling runs posted main-thread work, so activities started from handlers or
            // callbacks are recorded before the check.
            shadowOf(Looper.getMainLooper()).idle()
            // Each started intent is consumed once, so the loop ends when the newest activity
            // starts nothing further.
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val clazz = Class.forName(next.component!!.className) as Class<Activity>
            // Passing the intent on gives the next activity its extras.
            activity = Robolectric.buildActivity(clazz, next).setup().get()
        }
        // Settles work the final activity posted during setup before drawing.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // A zero width or height is raised to 1 because createBitmap rejects zero sizes.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // a dialog the screen shows on top of itself is part of what it shows
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.drawColor(0x66000000)
            // Centres the dialog: a 1080-wide screen and an 800-wide dialog shift it right by 140.
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        val file = File("target/start.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("started ${activity.javaClass.name}; screenshot: ${file.absolutePath}")
    }
}
