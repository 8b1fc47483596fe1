/*
 * Handles a tap on one media item. In edit mode it opens a viewer; otherwise it publishes the
 * chosen item to the shared selection event and closes the popup.
 */
package melnovio.tenacity.tas.content.user

import android.view.View
import melnovio.tenacity.tas.model.UserPictureInfo
import melnovio.tenacity.tas.model.UserVideoInfo
import core.displayViewer
import core.tip

internal class MediaItemClick(
    private val media: PopUserMedia,
    private val holder: PopUserMedia.UserMediaViewHolder,
    private val url: String,
    private val status: Int?,
    private val videoInfo: UserVideoInfo?,
    private val picture: UserPictureInfo?
) : (View) -> Unit {

    override fun invoke(it: View) {
        if (media.usingEditMode) {
            // Opens the viewer on the item's own view with its url, passing whether it is a video.
            displayViewer(holder.p1, url, media.video)
        } else {
            // Status 0 means the item is still under review and cannot be selected
            if (status != null && status == 0) {
                tip("审核中")
            } else {
                if (media.video) {
                    PopUserMedia.videoSelectedEvent.value = videoInfo
                } else {
                    PopUserMedia.pictureSelectedEvent.value = picture
                }
            }
            // This also runs after the status-0 tip, so in selection mode every tap closes the
            // popup.
            media.dismissAllowingStateLoss()
        }
    }
}
