/*
 * Click listener that passes info's profilePicture to displayViewer on edit's avatar view,
 * together with false; the picture is null when info is null.
 */
package melnovio.tenacity.tas.content.user

import android.view.View
import melnovio.tenacity.tas.model.AccountInfo
import core.displayViewer

/**
 * The info object is fixed at construction and may be null.
 */
internal class AvatarViewerClick(private val edit: AtvUserEdit, private val info: AccountInfo?) : (View) -> Unit {

    override fun invoke(view: View) {
        edit.avatar.displayViewer(info?.profilePicture, false)
    }

}
