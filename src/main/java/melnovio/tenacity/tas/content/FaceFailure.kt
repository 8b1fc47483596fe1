/*
 * After a failed face request, switches to the main dispatcher and clears the face-loading flag.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.ApiResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun faceFailure(result: ApiResult<Any>, auth: AtvAuth) {
    withContext(Dispatchers.Main) { faceLoadingOff(auth) }
}
