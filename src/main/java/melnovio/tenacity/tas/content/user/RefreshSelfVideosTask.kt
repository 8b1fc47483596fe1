/*
 * Runs on the main dispatcher: it asks media to request its self videos again, then sets
 * media.loading to false.
 */
package melnovio.tenacity.tas.content.user

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RefreshSelfVideosTask(private val media: PopUserMedia) {

    suspend operator fun invoke() {
        withContext(Dispatchers.Main) {
            media.requestSelfVideos()
            media.loading.value = false
        }
    }

}
