/*
 * Publishes a fetched picture list to selfPictures, then clears the loading flag.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.model.UserPictureInfo

// requestSelfPictures 成功后更新图片列表并结束加载。
internal fun PopUserMedia.applySelfPictures(list: List<UserPictureInfo>) {
    selfPictures.value = list
    loading.value = false
}
