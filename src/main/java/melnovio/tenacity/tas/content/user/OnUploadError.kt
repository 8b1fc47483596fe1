/*
 * Clears the loading flag on the main dispatcher, whatever the passed upload result holds.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.model.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PopUserMedia.onUploadError(result: ApiResult<Any>) = withContext(Dispatchers.Main) {
    loading.value = false
}
