/*
 * Switches to the main dispatcher, then passes the lookup result and num32 to the success tip.
 */
package melnovio.tenacity.tas.content

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AtvAuth.takeNum32RefSuccess(backCardInfo: String?, num32: String) = withContext(Dispatchers.Main) {
    takeNum32RefSuccessTip(backCardInfo, num32)
}
