package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.UserPictureInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// requestSelfPictures 失败回调：切到主线程结束加载。
internal suspend fun PopUserMedia.onSelfPicturesFailed(result: ApiResult<List<UserPictureInfo>>) = withContext(Dispatchers.Main) { finishPicturesLoading() }
