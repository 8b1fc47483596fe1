/*
 * Notification entry point: signals a jump to chat when the "notification" extra equals "1", then
 * hands off to AtvLauncher and finishes.
 */
package melnovio.tenacity.tas

import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.MutableLiveData

import core.SuperActivity
import core.printInfo

val toChatPageEvent = MutableLiveData<Any>()

class AtvLauncherMessage : SuperActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_launcher)

        printInfo { "AtvLauncherMessage " + intent.getStringExtra("notification") }

        if (intent.getStringExtra("notification") == "1") {
            // The value carries no data; setting it only notifies observers.
            toChatPageEvent.value = Any()
        }

        startActivity(Intent(this, AtvLauncher::class.java))
        finish()
    }
}
