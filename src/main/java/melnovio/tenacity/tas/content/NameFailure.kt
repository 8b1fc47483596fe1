/*
 * After a failed name bind, switches to the main dispatcher and clears the real-name loading flag.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.ApiResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun nameFailure(result: ApiResult<Any>, auth: AtvAuth) {
    withContext(Dispatchers.Main) { nameFailureMain(auth) }
}
