/*
 * Clears the SMS-code loading flag on the main dispatcher first, then starts the countdown again.
 */
package melnovio.tenacity.tas

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restartSmsCodeCountdown(value: Any?) {
    withContext(Dispatchers.Main) {
        sendSmsCodeLoading.value = false
    }

    startSmsCodeCountdown()
}
