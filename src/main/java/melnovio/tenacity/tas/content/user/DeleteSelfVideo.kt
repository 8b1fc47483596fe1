package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult

// requestSelfVideoDelete 的请求部分。
internal suspend fun deleteSelfVideo(videoId: Int?): ApiResult<Any> = api.userVideosRemove(videoId.toString())
