/*
 * Switches to the main dispatcher, then runs the bind-failure tip.
 */
package melnovio.tenacity.tas.content

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AtvAuth.bindNum32Failure() = withContext(Dispatchers.Main) {
    bindNum32FailureTip()
}
