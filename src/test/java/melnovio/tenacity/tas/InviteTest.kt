/*
 * Exercises the invitation and host-task features: invite summaries and reward claiming, sharing
 * the invite code, the host's report export, binding an inviter, paged reward lists, greeting
 * templates, task buttons, and the host level and footprint screens. Accounts come from signInAs
 * with fresh phones or from Peer objects that call the API directly. Ids and invite codes are read
 * from the backend State under its lock. Screens are reached from the profile tab: a row is
 * clicked, the recorded intent is checked and then launched with its extras. Dialog input goes
 * through submit, which fills the latest dialog's fields and taps its submit button.
 */
package melnovio.tenacity.tas

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.State
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import melnovio.tenacity.tas.content.AtvAuth
import melnovio.tenacity.tas.content.AtvBeauty
import melnovio.tenacity.tas.content.AtvFootprint
import melnovio.tenacity.tas.content.AtvGirlLv
import melnovio.tenacity.tas.content.AtvHome
import melnovio.tenacity.tas.content.AtvSayHelloAdd
import melnovio.tenacity.tas.content.AtvTask
import melnovio.tenacity.tas.content.PopGirlTask
import melnovio.tenacity.tas.content.PopSayHello
import melnovio.tenacity.tas.content.TitleLayout
import melnovio.tenacity.tas.content.invite.AtvInviteCodeInput
import melnovio.tenacity.tas.content.invite.AtvInviteSummaries
import melnovio.tenacity.tas.content.invite.AtvListInviteInCoins
import melnovio.tenacity.tas.content.invite.AtvListInviteOutCoins
import melnovio.tenacity.tas.content.invite.AtvListInviteUsers
import melnovio.tenacity.tas.content.user.AtvUserEdit
import melnovio.tenacity.tas.content.widgets.MaterialEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class InviteTest : AppTest() {

    /**
     * Opens home on the profile tab and waits for the self refresh, so rows that depend on the
     * profile are in place.
     */
    private fun profile(): AtvHome = launch(AtvHome::class.java).also { home ->
        click(home.findViewById<View>(R.id.navigationLayout).findViewById(R.id.profileLayout))
        waitUntil { refreshSelfLoading.value == false }
    }

    /** Opens a row of the profile tab and the screen it starts. */
    private fun <T : Activity> fromProfile(row: Int, clazz: Class<T>, home: AtvHome = profile()): T {
        // A hidden row fails here instead of through a click on an invisible view.
        assertEquals(View.VISIBLE, home.findViewById<View>(row).visibility)
        click(home.findViewById(row))
        return open(home, clazz)
    }

    /** The screen [from] started, opened. */
    private fun <T : Activity> open(from: Activity, clazz: Class<T>): T {
        // Pops the recorded intent, checks its target class and launches that same intent, so its
        // extras reach the new activity.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(clazz.name, intent.component!!.className)
        return launch(clazz, intent)
    }

    /**
     * Waits for the base summary load before any text is read.
     */
    private fun summaries(): AtvInviteSummaries =
        fromProfile(R.id.menuInvite, AtvInviteSummaries::class.java).also { s -> waitUntil { s.loadingBase.value == false } }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun rows(list: Activity): RecyclerView = list.findViewById(R.id.recyclerView)

    /**
     * Same lookup as the Activity overload, but on a fragment's root view.
     */
    private fun rows(root: View): RecyclerView = root.findViewById(R.id.recyclerView)

    /**
     * first throws NoSuchElementException when no user has the phone; this lookup and idOf both
     * hold the State lock.
     */
    private fun codeOf(phone: String) = synchronized(State) { State.users.values.first { it.phone == phone }.inviteCode }

    private fun idOf(phone: String) = synchronized(State) { State.users.values.first { it.phone == phone }.id }

    /** Types into the latest dialog's fields and submits it. */
    private fun submit(vararg fields: Pair<Int, String>) {
        val dialog = ShadowDialog.getLatestDialog()
        // Each pair is a field id and the text typed into that MaterialEditText's input.
        fields.forEach { (id, value) -> dialog.findViewById<MaterialEditText>(id).input.setText(value) }
        click(dialog.findViewById(R.id.submit))
    }

    @Test
    fun inviteeTopUpGivesAClaimableReward() {
        val phoneA = newPhone()
        signInAs(1, phoneA)
        val phoneB = newPhone()
        // B signs up with A's invite code and so becomes A's invitee; signing in as A again makes
        // A the session user.
        signInAs(1, phoneB, codeOf(phoneA))
        // B's 100-coin top-up leaves A 10 coins to claim today.
        Backend.creditCoins(idOf(phoneB), 100)
        signInAs(1, phoneA)

        val summaries = summaries()
        assertEquals("(已累计邀请1人)", text(summaries, R.id.myInviteSummaries1))
        assertEquals("今日可领取10金币", text(summaries, R.id.myInviteSummaries2))
        // Export and the host list stay hidden for a gender-1 account.
        assertEquals(View.GONE, summaries.findViewById<View>(R.id.export).visibility)
        assertEquals(View.GONE, summaries.findViewById<View>(R.id.myGirl).visibility)

        click(summaries.findViewById(R.id.total))
        val users = open(summaries, AtvListInviteUsers::class.java)
        waitUntil { rows(users).childCount == 1 }
        // Rows show an id as 100000 plus the backend id, so backend id 7 appears as ID:100007.
        assertEquals("ID:${100000 + idOf(phoneB)}", text(users, R.id.content))

        click(summaries.findViewById(R.id.myBoy))
        val topUps = open(summaries, AtvListInviteInCoins::class.java)
        waitUntil { rows(topUps).childCount == 1 }
        assertEquals(View.VISIBLE, topUps.findViewById<View>(R.id.itemStatus).visibility)

        val claim = summaries.findViewById<View>(R.id.myInviteSummaries2Btn)
        assertTrue(claim.isEnabled)
        click(claim)
        // Both the claim and the reload it triggers must finish before the button and total are
        // read.
        waitUntil { summaries.loadingTakeToday.value == false && summaries.loadingBase.value == false }
        assertEquals("今日奖励领取成功", lastTip())
        assertFalse(claim.isEnabled)
        assertEquals("10金币", text(summaries, R.id.totalValue))
        // The claimed 10 coins land on A's balance in State.
        assertEquals(10, synchronized(State) { State.users[idOf(phoneA)]!!.coins })

        // A second claim finds nothing pending and must raise the tip formatted from the string
        // resource.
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
        // The clipboard text joins the code with a link built from Backend.baseUrl, the h5/invite
        // path and a code query.
        assertEquals("我的邀请码\n${codeOf(phone)}\n我的邀请链接\n${Backend.baseUrl}h5/invite?code=${codeOf(phone)}",
            clip.getItemAt(0).text.toString())
        assertEquals("邀请码信息已复制到剪切板中", lastTip())

        val qr = summaries.findViewById<ImageView>(R.id.myInviteCodeImage)
        waitUntil { qr.drawable != null }
        click(qr)
        val sheet = ShadowDialog.getLatestDialog()
        // The save entry is found by its visible text in the sheet's window, and the click goes to
        // its parent row.
        val save = ArrayList<View>().also { sheet.window!!.decorView.findViewsWithText(it, "保存到相册", View.FIND_VIEWS_WITH_TEXT) }
        click(save.single().parent as View)
        waitUntil { lastTip() == "\u56fe\u7247\u5df2\u5b58\u50a8\u81f3\u7cfb\u7edf\u76f8\u518c" }
        // Exactly one image insert into the external MediaStore images must be recorded.
        assertEquals(1, shadowOf(summaries.contentResolver).insertStatements.count { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI })
    }

    @Test
    fun hostExportsTheDaysReportToAPhone() {
        val phoneA = newPhone()
        // A gender-2 account, so its summaries show export and the host list.
        signInAs(2, phoneA)
        val host = Peer(2)
        // The host Peer binds A's code and so becomes A's invitee.
        host.call("bindInviteCode", "inviteCode" to codeOf(phoneA))
        val summaries = summaries()

        click(summaries.findViewById(R.id.myGirl))
        val earnings = open(summaries, AtvListInviteOutCoins::class.java)
        waitUntil { rows(earnings).childCount == 1 }
        assertEquals("ID:${100000 + host.id}", text(earnings, R.id.content))
        click(summaries.findViewById(R.id.myBoy))
        val topUps = open(summaries, AtvListInviteInCoins::class.java)
        // No invitee has topped up, so the top-up list shows its empty layout.
        waitUntil { topUps.findViewById<View>(R.id.emptyLayout).visibility == View.VISIBLE }

        val export = summaries.findViewById<View>(R.id.export)
        val receiver = newPhone()
        click(export)
        // An empty phone field is refused with the input tip before any export starts.
        submit(R.id.editValue1 to "2024-01-01", R.id.editValue2 to "")
        assertEquals("请输入内容", lastTip())
        // A slashed date comes back as the export failure, with the server's reason formatted into
        // it.
        submit(R.id.editValue1 to "2024/01/01", R.id.editValue2 to receiver)
        waitUntil { summaries.loadingExportExcel.value == false }
        assertEquals(summaries.getString(R.string.export_excel_fail, "日期格式应为 yyyy-MM-dd"), lastTip())

        click(export)
        submit(R.id.editValue1 to "2024-01-01", R.id.editValue2 to receiver)
        waitUntil { summaries.loadingExportExcel.value == false }
        assertEquals(summaries.getString(R.string.export_excel_success), lastTip())
        // On success the receiver's latest SMS record starts with the backend's files URL.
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
        // An unknown code fails at lookup, before any confirm dialog appears.
        submit(R.id.editValue to "IIIIII")
        waitUntil { input.loadingBindSuper.value == false }
        assertEquals("邀请码不存在", lastTip())

        // Each pass submits a code, confirms the dialog and waits. One's own code must be refused
        // with its tip; the inviter's code succeeds, so no tip is checked for it.
        for ((entered, tip) in listOf(codeOf(phone) to "不能绑定自己的邀请码", code to null)) {
            click(bind)
            submit(R.id.editValue to entered)
            waitUntil { input.loadingBindSuper.value == false }
            click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm))
            waitUntil { input.loadingBindSuper.value == false && refreshSelfLoading.value == false }
            if (tip != null) assertEquals(tip, lastTip())
        }
        // After binding, the label shows the inviter's nickname and the 100000-offset ID, and the
        // bind button is gone.
        assertEquals("已绑定邀请人 ${synchronized(State) { State.users[inviter.id]!!.nickName }}(ID:${100000 + inviter.id})",
            text(input, R.id.bindSuper))
        assertEquals(View.GONE, bind.visibility)

        // the server refuses a second inviter, and one's own invitee as inviter
        val x = Peer(1)
        val y = Peer(1)
        y.call("bindInviteCode", "inviteCode" to codeOf(x.phone))
        // The refusals come back as message text in the raw responses.
        assertEquals("已绑定邀请人", y.post("bindInviteCode", "inviteCode" to code)["message"].asString)
        assertEquals("不能绑定自己邀请的用户", x.post("bindInviteCode", "inviteCode" to codeOf(y.phone))["message"].asString)
    }

    @Test
    fun topUpRewardsLoadPageByPage() {
        val phone = newPhone()
        signInAs(1, phone)
        val invitee = Peer(1)
        invitee.call("bindInviteCode", "inviteCode" to codeOf(phone))
        // 25 top-ups of 10 coins each give 25 reward rows.
        repeat(25) { Backend.creditCoins(invitee.id, 10) }
        val list = launch(AtvListInviteInCoins::class.java)
        val rows = rows(list)
        // The first page holds 20 rows. Scrolling to position 19, the last one, loads the
        // remaining 5.
        waitUntil { rows.adapter!!.itemCount == 20 }
        rows.scrollToPosition(19)
        waitUntil { rows.adapter!!.itemCount == 25 }
    }

    private fun girlLv(home: AtvHome = profile()): AtvGirlLv =
        fromProfile(R.id.menuGirlLv, AtvGirlLv::class.java, home).also { lv -> waitUntil { lv.data.value != null } }

    /** The task sheet opened from the level screen, its rows loaded. */
    private fun taskSheet(lv: AtvGirlLv): PopGirlTask {
        click(lv.findViewById(R.id.girlTask))
        val sheet = lv.supportFragmentManager.fragments.filterIsInstance<PopGirlTask>().last()
        // The sheet is ready once loading ends and all six task rows are bound.
        waitUntil { sheet.loading.value == false && rows(sheet.requireView()).childCount == 6 }
        return sheet
    }

    /** The button (or done mark) of the task titled [title]. */
    private fun task(sheet: PopGirlTask, title: String, state: Int = R.id.stateTodo): View =
        rows(sheet.requireView()).children.single { it.findViewById<TextView>(R.id.content).text == title }.findViewById(state)

    @Test
    fun greetingTemplatesFromTheTaskSheet() {
        signInAs(2)
        val lv = girlLv()
        val tasks = taskSheet(lv)
        click(task(tasks, "设置打招呼消息"))
        val pop = lv.supportFragmentManager.fragments.filterIsInstance<PopSayHello>().single()
        // The greeting task opens a sheet inside the level screen, not a new activity.
        assertNull(shadowOf(lv).nextStartedActivity)
        waitUntil { lastTip() == "尚未配置打招呼消息.点击右上角菜单添加配置" }

        click(pop.requireView().findViewById(R.id.add))
        // Built through a controller so the screen can be taken through pause, stop and destroy
        // once it finishes.
        val controller = Robolectric.buildActivity(AtvSayHelloAdd::class.java, shadowOf(lv).nextStartedActivity).setup()
        val add = controller.get()
        // Submitting without text must be refused with its tip.
        click(add.findViewById(R.id.submit))
        assertEquals("请为打招呼消息添加文字内容", lastTip())
        click(add.findViewById(R.id.setText))
        submit(R.id.editValue to "你好")
        // A 4x4 PNG written to the cache becomes the picked picture, returned below as the data of
        // the picker's result.
        val picture = File(add.cacheDir, "hello.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        click(add.findViewById(R.id.setImage))
        shadowOf(add).receiveResult(shadowOf(add).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        click(add.findViewById(R.id.submit))
        waitUntil { add.isFinishing }
        controller.pause().stop().destroy()

        val greetings = rows(pop.requireView())
        waitUntil { greetings.childCount == 1 }
        val pending = greetings.getChildAt(0)
        // A new template starts pending: image and status shown, delete hidden.
        assertEquals(View.VISIBLE, pending.findViewById<View>(R.id.image).visibility)
        assertEquals(View.VISIBLE, pending.findViewById<View>(R.id.status).visibility)
        assertEquals(View.GONE, pending.findViewById<View>(R.id.delete).visibility)

        // After the review passes, reopening the sheet shows delete on the row. The row can then
        // be set in use and deleted, which empties the list.
        Backend.passReview()
        click(pop.requireView().findViewById(R.id.close))
        click(task(tasks, "设置打招呼消息"))
        val again = rows(lv.supportFragmentManager.fragments.filterIsInstance<PopSayHello>().single().requireView())
        waitUntil { again.childCount == 1 && again.getChildAt(0).findViewById<View>(R.id.delete).visibility == View.VISIBLE }
        click(again.getChildAt(0).findViewById(R.id.setUse))
        waitUntil { again.getChildAt(0).findViewById<TextView>(R.id.setUse).text == "使用中" }
        click(again.getChildAt(0).findViewById(R.id.delete))
        waitUntil { again.childCount == 0 }
    }

    @Test
    fun taskButtonsOpenTheirScreens() {
        signInAs(2)
        val lv = girlLv()
        val tasks = taskSheet(lv)
        // Each task button must start its listed screen.
        for ((title, screen) in listOf("完成真人认证" to AtvAuth::class.java, "上传头像" to AtvUserEdit::class.java, "设置美颜" to AtvBeauty::class.java)) {
            click(task(tasks, title))
            assertEquals(screen.name, shadowOf(lv).nextStartedActivity.component!!.className)
        }
        click(tasks.requireView().findViewById(R.id.close))
        // runBlocking calls the suspend API from the test thread, polling until the backend marks
        // setBeauty done (missionFlag 1).
        waitUntil { runBlocking { api.girlTask() }.data!!.tasks!!.single { it.jumpOperation == "setBeauty" }.missionFlag == 1 }
        assertEquals(View.VISIBLE, task(taskSheet(lv), "设置美颜", R.id.stateCompleted).visibility)
    }

    @Test
    fun hostScreensShowHerFigures() {
        val host = Peer(2)
        val invitee = Peer(1)
        // The level badge is captured before any earnings, so a later badge can be compared by its
        // image bytes.
        val firstBadge = host.call("getGirlLvInfo").asJsonObject["levelIcon"].asString
        invitee.call("bindInviteCode", "inviteCode" to codeOf(host.phone))
        // The invitee's 7000-coin top-up, taken by the host, gives today's value of 700 against
        // the 500 target.
        Backend.creditCoins(invitee.id, 7000)
        host.call("takeMyInviteInCoin")
        signInAs(2, host.phone)
        val home = profile()
        val lv = girlLv(home)
        assertEquals("今日心动值 700/500", text(lv, R.id.todayValue))
        assertEquals("剩余打招呼 20/20", text(lv, R.id.todaySayHelloLeft))
        assertEquals("近7日日均心动值达到500可升至Lv3", text(lv, R.id.lvTip))
        waitUntil { lv.findViewById<ImageView>(R.id.lvImage).drawable != null }
        // Different badge bytes show that the level changed.
        assertNotEquals(URL(firstBadge).readBytes().toList(), URL(lv.data.value!!.levelIcon).readBytes().toList())

        val footprint = fromProfile(R.id.menuPerformance, AtvFootprint::class.java, home)
        waitUntil { footprint.loadingFootprint.value == false }
        // Footprint content has one line per figure, and each check finds its line by prefix.
        val figures = text(footprint, R.id.content).lines()
        assertTrue(figures.single { it.startsWith("收益") }.contains("今日:700"))
        assertTrue(figures.single { it.startsWith("邀请用户") }.contains("今日:1"))
        val task = fromProfile(R.id.menuTask, AtvTask::class.java, home)
        assertEquals("任务中心", task.findViewById<TitleLayout>(R.id.topLayout).loadingText.text.toString())

        Peer(2, host.phone) // signs in elsewhere, which ends this session
        launch(AtvFootprint::class.java)
        waitUntil { lastTip() == "哪里出问题了.请退出重新进入足迹刷新数据" }
    }
}
