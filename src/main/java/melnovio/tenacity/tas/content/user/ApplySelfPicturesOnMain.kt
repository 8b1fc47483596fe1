package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.model.UserPictureInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// requestSelfPictures 成功回调：切到主线程更新。
internal suspend fun PopUserMedia.applySelfPicturesOnMain(list: List<UserPictureInfo>) = withContext(Dispatchers.Main) { applySelfPictures(list) }
