/*
 * Shows which inviter the current account is bound to and lets an unbound user enter an invite
 * code. Tapping the underlined button opens a PopText prompt, and its result arrives through
 * PopText.outputText. requestBindSuperCheck then looks up the code and asks for confirmation. Only
 * after the user confirms does requestBindSuper bind the code and refresh self, which re-runs the
 * self observer to update the label. loadingBindSuper is set to true around each request and false
 * when it ends.
 */
package melnovio.tenacity.tas.content.invite

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.content.PopAlert
import melnovio.tenacity.tas.content.PopText
import melnovio.tenacity.tas.content.TitleLayout
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.requestRefreshSelfInfo
import melnovio.tenacity.tas.self
import core.AppTheme
import core.SuperActivity
import core.getColorInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AtvInviteCodeInput : SuperActivity() {

    private val contentLayout by lazy { findViewById<View>(R.id.contentLayout) }
    private val topLayout by lazy { findViewById<TitleLayout>(R.id.topLayout) }
    private val bindSuper by lazy { findViewById<TextView>(R.id.bindSuper) }
    private val bindSuperBtn by lazy { findViewById<TextView>(R.id.bindSuperBtn) }

    val loadingBindSuper = MutableLiveData<Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_invite_code_input)

        // Assigning flags replaces every existing paint flag, leaving underline as the only one.
        bindSuperBtn.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        bindSuperBtn.setOnClickListener {
            PopText
                .take("inviteCode", "输入邀请码")
                .display(supportFragmentManager)
        }
        // Stays hidden until self first emits and the observer decides.
        bindSuperBtn.visibility = View.GONE

        // contentLayout is revealed only once self emits. For example, inviteRoomNo 0 or null
        // shows "无" and shows the button, while 123 shows the nickname with "(ID:123)" and hides
        // the button.
        self.observe(this) {
            bindSuper.visibility = View.VISIBLE
            bindSuper.text = "已绑定邀请人 ${
                it?.inviteRoomNo?.let { id ->
                    if (id == 0) "无" else "${it.inviteNickName}(ID:${it.inviteRoomNo})"
                } ?: "无"
            }"
            // Because of the "!= false" test, a null self or null inviteRoomNo counts as unbound,
            // so the button shows.
            bindSuperBtn.visibility = if (it?.inviteRoomNo?.let { id -> id == 0 } != false) View.VISIBLE
            else View.GONE
            contentLayout.visibility = View.VISIBLE
        }

        topLayout.loadingText.text = "填写邀请码"

        PopText
            .outputText
            .observe(this) { r ->
                r?.let {
                    // Only the second element of the emitted pair is used as the code.
                    requestBindSuperCheck(it.second)
                    // Clearing the value keeps a re-attached observer from being handed the same
                    // code again. The r?.let check skips this null emission.
                    PopText.outputText.value = null
                }
            }

        AppTheme.light.observe(this) {
            bindSuper.setTextColor(getColorInt(if (it) "#101418" else "#E9E9E9"))
            bindSuperBtn.setTextColor(getColorInt(if (it) "#566470" else "#797979"))
        }
    }

    private fun requestBindSuperCheck(inviteCode: String) {
        loadingBindSuper.value = true
        // The requests run on IO. LiveData writes and the dialog are switched back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            processRequest { api.takeInviteCodeInfo(inviteCode) }
                .onSuccess {
                    withContext(Dispatchers.Main) {
                        loadingBindSuper.value = false
                        // Dismissing the dialog without pressing the confirm button binds nothing.
                        PopAlert.Builder(this@AtvInviteCodeInput)
                            .setTitle("确认绑定信息")
                            .setMessage("即将绑定邀请人 ${it?.nickName} (ID:${it?.roomNo})")
                            .setPositiveButton("确定") { _, _ ->
                                requestBindSuper(inviteCode)
                            }
                            .show()
                    }
                }.onFailure {
                    withContext(Dispatchers.Main) {
                        // A failure only clears the loading flag, and nothing is shown here.
                        loadingBindSuper.value = false
                    }
                }
        }
    }

    private fun requestBindSuper(inviteCode: String) {
        loadingBindSuper.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            processRequest { api.bindInviteCode(inviteCode) }
                .onSuccess {
                    withContext(Dispatchers.Main) {
                        loadingBindSuper.value = false
                        // The refreshed self flows back into the observer above, which hides the
                        // button once an inviter is set.
                        requestRefreshSelfInfo()
                    }
                }.onFailure {
                    withContext(Dispatchers.Main) {
                        loadingBindSuper.value = false
                    }
                }
        }
    }
}
