/*
 * Deletes one of the user's pictures on the server. On success it drops the picture from the
 * popup's list, clears loading and fetches the list again.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.UserPictureInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun deleteSelfPicture(
    after: String,
    imageId: Int?,
    media: PopUserMedia,
    dataList: List<UserPictureInfo>
) {
    processRequest {
        api.userPicturesAdjustment(after, imageId.toString())
    }.onSuccess {
        withContext(Dispatchers.Main) {
            // The local filter shows the removal at once, before the fresh list arrives.
            media.selfPictures.value = dataList.filter {
                it.imageId != imageId
            }
            media.loading.value = false
            media.requestSelfPictures()
        }
    }.onFailure {
        withContext(Dispatchers.Main) {
            // Failure also clears loading and leaves the list unchanged.
            media.loading.value = false
        }
    }
}
