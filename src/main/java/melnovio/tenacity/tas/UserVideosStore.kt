/*
 * Logs the response size, then merges a non-null video list into the shared usersVideos map, all
 * on the main dispatcher.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.UserVideoInfo

import core.printInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun storeUserVideos(userId: Int, list: List<UserVideoInfo>?) {
    withContext(Dispatchers.Main) {
        // The log runs before the null check, so a null list logs respSize null.
        printInfo { "requestUserVideos userId $userId respSize ${list?.size}" }

        if (list != null) {
            // A new map replaces any earlier list for this userId and keeps other users' entries.
            usersVideos.value =
                (usersVideos.value ?: mapOf()) + (userId to list)
        }
    }
}
