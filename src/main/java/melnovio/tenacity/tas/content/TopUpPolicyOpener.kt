/*
 * Opens the top-up policy page in AtvH5, passing its url as an extra, once the app config is
 * available.
 */
package melnovio.tenacity.tas.content

import android.content.Intent
import android.view.View

import core.appConfigTopUpPolicyUrl
import core.requireAppConfig

internal class TopUpPolicyOpener(
    private val purchase: PopPurchase,
    private val view: View
) {
    suspend operator fun invoke() {
        // Nothing opens if the config check returns false.
        if (requireAppConfig()) {
            val intent = Intent(view.context, AtvH5::class.java)
            intent.putExtra("url", appConfigTopUpPolicyUrl)
            purchase.startActivity(intent)
        }
    }
}
