/*
 * Opens the system content picker for videos or images. Once the current list reaches its limit of
 * five videos or twenty pictures, it shows a tip instead.
 */
package melnovio.tenacity.tas.content.user

import android.view.View
import core.tip

private class PickMediaClick(private val media: PopUserMedia) : (View) -> Unit {

    override fun invoke(it: View) {
        if (media.video) {
            // A list of 5 already blocks the picker, while 4 still launches it.
            if (media.videoAdapter.videoDataList.size >= 5) {
                tip("短视频最多5个")
            } else {
                media.pickMediaLauncher.launch("video/*")
            }
        } else {
            if (media.pictureAdapter.pictureDataList.size >= 20) {
                tip("照片最多20张")
            } else {
                media.pickMediaLauncher.launch("image/*")
            }
        }

    }
}
