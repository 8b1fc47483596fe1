/*
 * Looks up who owns an invite code. On the main thread, it clears the loading flag and asks the
 * user to confirm before summaries.requestBindSuper binds the code. A failed lookup only clears
 * the flag.
 */
package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.content.PopAlert
import melnovio.tenacity.tas.model.InviteCodeInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun bindSuperCheck(summaries: AtvInviteSummaries, inviteCode: String) {
    processRequest { takeInviteCodeInfoRequest(inviteCode) }.onSuccess { it: InviteCodeInfo? ->
        withContext(Dispatchers.Main) {
            summaries.loadingBindSuper.value = false

            // The info may be null, so the nickname and ID can show as "null".
            PopAlert.Builder(summaries)
                .setTitle("确认绑定信息")
                .setMessage("即将绑定邀请人 ${it?.nickName} (ID:${it?.roomNo})")
                .setPositiveButton("确定") { _, _ ->
                    summaries.requestBindSuper(inviteCode)
                }.show()
        }
    }.onFailure {
        withContext(Dispatchers.Main) {
            summaries.loadingBindSuper.value = false
        }
    }
}
