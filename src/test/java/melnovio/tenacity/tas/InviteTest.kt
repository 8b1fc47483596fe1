package melnovio.tenacity.tas

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.State
import melnovio.tenacity.tas.content.AtvHome
import melnovio.tenacity.tas.content.invite.AtvInviteCodeInput
import melnovio.tenacity.tas.content.invite.AtvInviteSummaries
import melnovio.tenacity.tas.content.invite.AtvListInviteInCoins
import melnovio.tenacity.tas.content.invite.AtvListInviteOutCoins
import melnovio.tenacity.tas.content.invite.AtvListInviteUsers
import melnovio.tenacity.tas.content.widgets.MaterialEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class InviteTest : AppTest() {

    /** Opens a row of the profile tab and the screen it starts. */
    private fun <T : Activity> fromProfile(row: Int, clazz: Class<T>): T {
        val home = launch(AtvHome::class.java)
        click(home.findViewById<View>(R.id.navigationLayout).findViewById(R.id.profileLayout))
        waitUntil { refreshSelfLoading.value == false }
        assertEquals(View.VISIBLE, home.findViewById<View>(row).visibility)
        click(home.findViewById(row))
        return open(home, clazz)
    }

    /** The screen [from] started, opened. */
    private fun <T : Activity> open(from: Activity, clazz: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(clazz.name, intent.component!!.className)
        return launch(clazz, intent)
    }

    private fun summaries(): AtvInviteSummaries =
        fromProfile(R.id.menuInvite, AtvInviteSummaries::class.java).also { s -> waitUntil { s.loadingBase.value == false } }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun rows(list: Activity): RecyclerView = list.findViewById(R.id.recyclerView)

    private fun codeOf(phone: String) = synchronized(State) { State.users.values.first { it.phone == phone }.inviteCode }

    private fun idOf(phone: String) = synchronized(State) { State.users.values.first { it.phone == phone }.id }

    /** Types into the latest dialog's fields and submits it. */
    private fun submit(vararg fields: Pair<Int, String>) {
        val dialog = ShadowDialog.getLatestDialog()
        fields.forEach { (id, value) -> dialog.findViewById<MaterialEditText>(id).input.setText(value) }
        click(dialog.findViewById(R.id.submit))
    }

    @Test
    fun inviteeTopUpGivesAClaimableReward() {
        val phoneA = newPhone()
        signInAs(1, phoneA)
        val phoneB = newPhone()
        signInAs(1, phoneB, codeOf(phoneA))
        Backend.creditCoins(idOf(phoneB), 100)
        signInAs(1, phoneA)

        val summaries = summaries()
        assertEquals("(已累计邀请1人)", text(summaries, R.id.myInviteSummaries1))
        assertEquals("今日可领取10金币", text(summaries, R.id.myInviteSummaries2))
        assertEquals(View.GONE, summaries.findViewById<View>(R.id.export).visibility)
        assertEquals(View.GONE, summaries.findViewById<View>(R.id.myGirl).visibility)

        click(summaries.findViewById(R.id.total))
        val users = open(summaries, AtvListInviteUsers::class.java)
        waitUntil { rows(users).childCount == 1 }
        assertEquals("ID:${100000 + idOf(phoneB)}", text(users, R.id.content))

        click(summaries.findViewById(R.id.myBoy))
        val topUps = open(summaries, AtvListInviteInCoins::class.java)
        waitUntil { rows(topUps).childCount == 1 }
        assertEquals(View.VISIBLE, topUps.findViewById<View>(R.id.itemStatus).visibility)

        val claim = summaries.findViewById<View>(R.id.myInviteSummaries2Btn)
        assertTrue(claim.isEnabled)
        click(claim)
        waitUntil { lastTip() == "今日奖励领取成功" && summaries.loadingBase.value == false }
        assertFalse(claim.isEnabled)
        assertEquals("10金币", text(summaries, R.id.totalValue))
        assertEquals(10, synchronized(State) { State.users[idOf(phoneA)]!!.coins })

        click(claim)
        waitUntil { lastTip() == summaries.getString(R.string.invite_no_today_reward, "没有待领取的奖励") }
    }

    @Test
    fun copyTheCodeAndSaveItsQrCode() {
        val phone = newPhone()
        signInAs(2, phone)
        val summaries = summaries()
        assertEquals(codeOf(phone), text(summaries, R.id.myInviteCode))

        click(summaries.findViewById(R.id.myInviteCodeBtn))
        val clip = (summaries.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("我的邀请码\n${codeOf(phone)}\n我的邀请链接\n${Backend.baseUrl}h5/invite?code=${codeOf(phone)}",
            clip.getItemAt(0).text.toString())
        assertEquals("邀请码信息已复制到剪切板中", lastTip())

        val qr = summaries.findViewById<ImageView>(R.id.myInviteCodeImage)
        waitUntil { qr.drawable != null }
        click(qr)
        val sheet = ShadowDialog.getLatestDialog()
        val save = ArrayList<View>().also { sheet.window!!.decorView.findViewsWithText(it, "保存到相册", View.FIND_VIEWS_WITH_TEXT) }
        click(save.single().parent as View)
        waitUntil { lastTip() == "\u56fe\u7247\u5df2\u5b58\u50a8\u81f3\u7cfb\u7edf\u76f8\u518c" }
    }

    @Test
    fun hostExportsTheDaysReportToAPhone() {
        val phoneA = newPhone()
        signInAs(2, phoneA)
        val host = Peer(2)
        host.call("bindInviteCode", "inviteCode" to codeOf(phoneA))
        val summaries = summaries()

        click(summaries.findViewById(R.id.myGirl))
        val earnings = open(summaries, AtvListInviteOutCoins::class.java)
        waitUntil { rows(earnings).childCount == 1 }
        assertEquals("ID:${100000 + host.id}", text(earnings, R.id.content))
        click(summaries.findViewById(R.id.myBoy))
        val topUps = open(summaries, AtvListInviteInCoins::class.java)
        waitUntil { topUps.findViewById<View>(R.id.emptyLayout).visibility == View.VISIBLE }

        val export = summaries.findViewById<View>(R.id.export)
        val receiver = newPhone()
        click(export)
        submit(R.id.editValue1 to "2024-01-01", R.id.editValue2 to "")
        assertEquals("请输入内容", lastTip())
        submit(R.id.editValue1 to "2024/01/01", R.id.editValue2 to receiver)
        waitUntil { summaries.loadingExportExcel.value == false }
        assertEquals(summaries.getString(R.string.export_excel_fail, "日期格式应为 yyyy-MM-dd"), lastTip())

        click(export)
        submit(R.id.editValue1 to "2024-01-01", R.id.editValue2 to receiver)
        waitUntil { summaries.loadingExportExcel.value == false }
        assertEquals(summaries.getString(R.string.export_excel_success), lastTip())
        assertTrue(Backend.lastSmsCode(receiver)!!.startsWith(Backend.baseUrl + "files/"))
    }

    @Test
    fun bindAnInviterByCode() {
        val inviter = Peer(2)
        val code = codeOf(inviter.phone)
        val phone = newPhone()
        signInAs(1, phone)
        val input = fromProfile(R.id.menuInputInviteCode, AtvInviteCodeInput::class.java)
        val bind = input.findViewById<View>(R.id.bindSuperBtn)

        click(bind)
        submit(R.id.editValue to "IIIIII")
        waitUntil { input.loadingBindSuper.value == false }
        assertEquals("邀请码不存在", lastTip())

        for ((entered, tip) in listOf(codeOf(phone) to "不能绑定自己的邀请码", code to null)) {
            click(bind)
            submit(R.id.editValue to entered)
            waitUntil { input.loadingBindSuper.value == false }
            click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm))
            waitUntil { input.loadingBindSuper.value == false && refreshSelfLoading.value == false }
            if (tip != null) assertEquals(tip, lastTip())
        }
        assertEquals("已绑定邀请人 ${synchronized(State) { State.users[inviter.id]!!.nickName }}(ID:${100000 + inviter.id})",
            text(input, R.id.bindSuper))
        assertEquals(View.GONE, bind.visibility)

        // the server refuses a second inviter, and one's own invitee as inviter
        val x = Peer(1)
        val y = Peer(1)
        y.call("bindInviteCode", "inviteCode" to codeOf(x.phone))
        assertEquals("已绑定邀请人", y.post("bindInviteCode", "inviteCode" to code)["message"].asString)
        assertEquals("不能绑定自己邀请的用户", x.post("bindInviteCode", "inviteCode" to codeOf(y.phone))["message"].asString)
    }

    @Test
    fun topUpRewardsLoadPageByPage() {
        val phone = newPhone()
        signInAs(1, phone)
        val invitee = Peer(1)
        invitee.call("bindInviteCode", "inviteCode" to codeOf(phone))
        repeat(25) { Backend.creditCoins(invitee.id, 10) }
        val list = launch(AtvListInviteInCoins::class.java)
        val rows = rows(list)
        waitUntil { rows.adapter!!.itemCount == 20 }
        rows.scrollToPosition(19)
        waitUntil { rows.adapter!!.itemCount == 25 }
    }
}
