/*
 * Picks the first real screen from the stored profile and finishes itself either way.
 */
package melnovio.tenacity.tas

import android.content.Intent
import android.os.Bundle

import melnovio.tenacity.tas.content.AtvHome
import melnovio.tenacity.tas.content.AtvSignIn
import melnovio.tenacity.tas.content.stream.clearSimpleStreamNotifier

import core.SuperActivity

/**
 * Activity启动时默认展示
 */
class AtvLauncher : SuperActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_launcher)

        clearSimpleStreamNotifier()

        // Gender 1 or 2 opens home; any other value, or no stored profile, leads to sign-in.
        when (selfInfo?.gender) {
            1 -> {
                startActivity(Intent(this, AtvHome::class.java))
                finish()
            }
            2 -> {
                startActivity(Intent(this, AtvHome::class.java))
                finish()
            }
            else -> {
                startActivity(Intent(this, AtvSignIn::class.java))
                finish()
            }
        }


    }
}
