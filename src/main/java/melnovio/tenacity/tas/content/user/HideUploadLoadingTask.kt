/*
 * Clears media.loading on Dispatchers.Main. This is the same flag that HideLoadingTask clears, so
 * either task ends loading.
 */
package melnovio.tenacity.tas.content.user

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HideUploadLoadingTask(private val media: PopUserMedia) {

    suspend operator fun invoke() {
        withContext(Dispatchers.Main) {
            media.loading.value = false
        }
    }

}
