/*
 * Switches to Dispatchers.Main before setting media.loading to false, so the write happens on the
 * main thread.
 */
package melnovio.tenacity.tas.content.user

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HideLoadingTask(private val media: PopUserMedia) {

    suspend operator fun invoke() {
        withContext(Dispatchers.Main) {
            media.loading.value = false
        }
    }

}
