/*
 * Publishes a fetched list to media.selfVideos and clears media.loading, with both writes on the
 * main dispatcher.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.model.UserVideoInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShowSelfVideosTask(private val media: PopUserMedia) {

    suspend operator fun invoke(dataList: List<UserVideoInfo>) {
        withContext(Dispatchers.Main) {
            // The new list replaces the previous value instead of being merged into it.
            media.selfVideos.value = dataList
            media.loading.value = false
        }
    }

}
