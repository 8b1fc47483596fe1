/*
 * Removes the deleted video from the local list, clears loading, then fetches the list again.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.model.UserVideoInfo

// requestSelfVideoDelete 成功后从本地列表移除该视频，结束加载并重新拉取列表。
internal fun PopUserMedia.removeSelfVideo(dataList: List<UserVideoInfo>, videoId: Int?) {
    // A null videoId removes only entries whose id is null.
    selfVideos.value = dataList.filterNot { videoInfo -> videoInfo.id == videoId }
    loading.value = false
    requestSelfVideos()
}
