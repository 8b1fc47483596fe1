/*
 * Click handler that joins the invite code and share link into one plain-text clip and puts it on
 * the system clipboard, using the summaries context to get the clipboard service, then shows a
 * tip.
 */
package melnovio.tenacity.tas.content.invite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import melnovio.tenacity.tas.model.SelfInviteCodeInfo
import core.tip

/**
 * 复制邀请码相关信息到剪切板
 */
class CopyInviteInfoAction(
    private val info: SelfInviteCodeInfo?,
    private val summaries: AtvInviteSummaries,
) : (View) -> Unit {
    override fun invoke(view: View) {
        val code = info?.invitationCode
        // A null info makes both values appear as the text null.
        val message: String = "我的邀请码\n$code\n我的邀请链接\n${info?.shareLinkUrl}"

        val clipboardManager = summaries.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(
            ClipData.newPlainText(
                "label", message
            )
        )
        tip("邀请码信息已复制到剪切板中")
    }
}
