package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.model.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// requestSelfVideoDelete 失败回调：切到主线程结束加载。
internal suspend fun PopUserMedia.onSelfVideoDeleteResult(result: ApiResult<Any>) = withContext(Dispatchers.Main) { finishVideoLoading() }
