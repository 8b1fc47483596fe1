package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.model.UserVideoInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// requestSelfVideoDelete 成功回调：切到主线程更新。
internal suspend fun PopUserMedia.removeSelfVideoOnMain(dataList: List<UserVideoInfo>, videoId: Int?) = withContext(Dispatchers.Main) { removeSelfVideo(dataList, videoId) }
