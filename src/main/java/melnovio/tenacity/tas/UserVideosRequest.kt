/*
 * Returns what api.userVideos gives for the user id, with no handling or storing.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.UserVideoInfo

internal suspend fun requestUserVideoList(
    userId: Int
): ApiResult<List<UserVideoInfo>?> =
    api.userVideos(userId)
