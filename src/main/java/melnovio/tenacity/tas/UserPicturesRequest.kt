/*
 * Returns what api.userPictures gives for the user id, with no handling or storing.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.UserPictureInfo

internal suspend fun requestUserPictureList(
    userId: Int
): ApiResult<List<UserPictureInfo>?> =
    api.userPictures(userId)
