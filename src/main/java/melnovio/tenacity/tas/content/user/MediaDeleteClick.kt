/*
 * In edit mode only, a click asks the popup to delete this id, as a video or a picture according
 * to the popup's video flag.
 */
package melnovio.tenacity.tas.content.user

import android.view.View

private class MediaDeleteClick(private val media: PopUserMedia, private val id: Int?) : (View) -> Unit {

    override fun invoke(v: View) {
        if (media.usingEditMode) {
            if (media.video) {
                media.requestSelfVideoDelete(id)
            } else {
                media.requestSelfPictureDelete(id)
            }
        }
    }
}
