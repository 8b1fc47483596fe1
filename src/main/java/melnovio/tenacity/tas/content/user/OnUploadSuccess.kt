/*
 * On the main dispatcher, requests the user's own pictures, then clears the loading flag.
 */
package melnovio.tenacity.tas.content.user

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PopUserMedia.onUploadSuccess(
    value: Any?
) = withContext(Dispatchers.Main) {
    requestSelfPictures()
    loading.value = false
}
