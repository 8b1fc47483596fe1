/*
 * Reads details of the video at path and submits output joined with the first two detail values to
 * api.userVideosInsert.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import core.getVideoDetails

internal class UploadVideoRequest(
    private val path: String,
    private val output: String
) {

    suspend operator fun invoke(): ApiResult<Any> {
        val info = getVideoDetails(path)
        // Fields are separated by '#'; for example, output "a" with details (10, 20) gives
        // "a#10#20".
        val contentRaw = "$output#${info.first}#${info.second}"
        return api.userVideosInsert(contentRaw, 0)
    }

}
