/*
 * Click handler that opens a one-item sheet, and picking that item saves the invite code image's
 * drawable to the gallery.
 */
package melnovio.tenacity.tas.content.invite

import android.view.View
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.PopSheet
import core.drawable
import core.getResString
import core.saveBitmapToGallery

/**
 * 保存邀请码图片到相册
 */
class SaveInviteImageAction(
    private val summaries: AtvInviteSummaries
) : (View) -> Unit {
    override fun invoke(it: View) {
        // The tag argument becomes an empty string when the code view's tag is absent or not a
        // String.
        PopSheet.Builder(it.context).addMenu("保存到相册") { _, _ ->
            saveBitmapToGallery(
                summaries.myInviteCodeImage.drawable,
                getResString(R.string.app_name) + "邀请码",
                summaries.myInviteCode.tag as? String ?: "",
            )
        }.create().show()
    }
}
