/*
 * Merges one user's picture list into the shared usersPictures map on the main dispatcher; a null
 * list leaves the map unchanged.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.UserPictureInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun storeUserPictures(userId: Int, list: List<UserPictureInfo>?) {
    withContext(Dispatchers.Main) {
        if (list != null) {
            // Assigns a new map, replacing any earlier list for userId, e.g. {1:[a]} + (1 to [b])
            // gives {1:[b]}.
            usersPictures.value = (usersPictures.value ?: mapOf()) + (userId to list)
        }
    }
}
