package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.UserPictureInfo
import melnovio.tenacity.tas.selfId

// requestSelfPictures 的请求部分。
internal suspend fun fetchSelfPictures(): ApiResult<List<UserPictureInfo>?> = api.userPictures(selfId ?: 0)
