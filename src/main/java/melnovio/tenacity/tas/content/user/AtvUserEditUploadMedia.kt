/*
 * Ends the submit loading state after a media upload on the user edit screen.
 */
package melnovio.tenacity.tas.content.user

import core.asyncLoad
import core.displayViewer
import core.getDp
import core.setupClickListener

suspend fun AtvUserEdit.onMediaUploaded(output: String?) {
    loadingSubmit.value = false

    // Only a non-empty avatar result updates the shown image, its viewer and the profile.
    if (!output.isNullOrEmpty() && ossTask == "avatar") {
        //显示新的图片
        avatar.asyncLoad(output, getDp(100), getDp(100))
        //点击显示大图片
        avatar.setupClickListener { displayViewer(avatar, output, false) }
        requestSelfUserInfoUpdate(output)
    }
}
