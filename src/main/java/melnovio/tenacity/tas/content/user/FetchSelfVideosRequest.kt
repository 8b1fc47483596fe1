/*
 * Fetches the video list for selfId from api and returns the ApiResult unhandled to the caller.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.UserVideoInfo
import melnovio.tenacity.tas.selfId

internal class FetchSelfVideosRequest {

    suspend operator fun invoke(): ApiResult<List<UserVideoInfo>?> {
        // A null selfId falls back to 0, so the request is still sent.
        val id = selfId ?: 0
        return api.userVideos(id)
    }

}
