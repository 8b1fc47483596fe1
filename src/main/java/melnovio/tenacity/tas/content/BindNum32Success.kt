/*
 * Switches to the main dispatcher, then runs the bind-success tip.
 */
package melnovio.tenacity.tas.content

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AtvAuth.bindNum32Success() = withContext(Dispatchers.Main) {
    bindNum32SuccessTip()
}
