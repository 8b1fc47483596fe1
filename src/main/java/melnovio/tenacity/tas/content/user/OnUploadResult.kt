/*
 * Clears the loading flag on the main dispatcher once an upload returns any result.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.model.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PopUserMedia.onUploadResult(
    result: ApiResult<Any>
) = withContext(Dispatchers.Main) {
    loading.value = false
}
