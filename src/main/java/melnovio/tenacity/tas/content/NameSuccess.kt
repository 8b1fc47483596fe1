/*
 * After a successful name bind, moves to the main dispatcher to run nameSuccessMain.
 */
package melnovio.tenacity.tas.content

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun nameSuccess(result: Any?, auth: AtvAuth) {
    withContext(Dispatchers.Main) { nameSuccessMain(auth) }
}
