/*
 * Shows the user's invite page: invite code and QR image, total and today's earnings, links to the
 * invited-user and coin lists, and dialogs that export a report or bind an inviter's code.
 * onCreate inflates the layout, wires click handlers and attaches observers to the LiveData
 * fields, then calls request(). request() runs on an IO coroutine and posts the fetched summary
 * and code into those fields, and the observers redraw the views. Each network action toggles its
 * own loading LiveData on the main thread, and observers dim and disable the matching control
 * while it is true. Dialog results arrive through shared LiveData on PopText and PopText2, which
 * this screen reads and then clears.
 */
package melnovio.tenacity.tas.content.invite

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.PopText
import melnovio.tenacity.tas.content.PopText2
import melnovio.tenacity.tas.content.TitleLayout
import melnovio.tenacity.tas.model.SelfInviteCodeInfo
import melnovio.tenacity.tas.model.SelfInviteSummaryInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.selfInfo

import core.drawable
import core.colorInt
import core.AppTheme
import core.SuperActivity
import core.asyncLoad
import core.tip as showTip
import core.getColorInt
import core.getDp
import core.getResString
import core.getTimeExportString
import core.loadingSaveBitmap
import core.setupClickListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AtvInviteSummaries : SuperActivity() {
    /**
     * The status bar keeps the same pink in both themes, unlike the views recoloured by the
     * AppTheme.light observer.
     */
    override val statusBarColorLight get() = "#f56891".getColorInt()
    override val statusBarColorDark get() = "#f56891".getColorInt()


    /**
     * Views are looked up lazily on first access and cached, so none may be touched before
     * setContentView runs in onCreate.
     */
    private val menuLayout by lazy { findViewById<View>(R.id.menuLayout) }
    private val tip by lazy { findViewById<TextView>(R.id.tip) }

    private val myInviteCodeTitle by lazy { findViewById<TextView>(R.id.myInviteCodeTitle) }
    private val topLayout by lazy { findViewById<TitleLayout>(R.id.topLayout) }
    val myInviteCode by lazy { findViewById<TextView>(R.id.myInviteCode) }
    private val myInviteCodeBtn by lazy { findViewById<TextView>(R.id.myInviteCodeBtn) }
    val myInviteCodeImage by lazy { findViewById<ImageView>(R.id.myInviteCodeImage) }
    private val myInviteCodeImageLoading by lazy { findViewById<ProgressBar>(R.id.myInviteCodeImageLoading) }
    private val totalValue by lazy { findViewById<TextView>(R.id.totalValue) }
    private val myInviteSummaries1 by lazy { findViewById<TextView>(R.id.myInviteSummaries1) }
    private val myInviteSummaries2 by lazy { findViewById<TextView>(R.id.myInviteSummaries2) }
    private val myInviteSummaries2Btn by lazy { findViewById<View>(R.id.myInviteSummaries2Btn) }
    private val myInviteSummaries2BtnLoading by lazy { findViewById<ProgressBar>(R.id.myInviteSummaries2BtnLoading) }
    private val total by lazy { findViewById<View>(R.id.total) }
    private val myBoy by lazy { findViewById<View>(R.id.myBoy) }
    private val myGirl by lazy { findViewById<View>(R.id.myGirl) }
    private val export by lazy { findViewById<View>(R.id.export) }
    private val exportExcelLoading by lazy { findViewById<ProgressBar>(R.id.exportExcelLoading) }
    val contentLayout by lazy { findViewById<View>(R.id.contentLayout) }

    /**
     * Null is allowed here: the observers turn a null summary or code into "null" text and a
     * disabled claim button rather than skipping the update.
     */
    val selfInviteSummaryInfo = MutableLiveData<SelfInviteSummaryInfo?>()
    val selfInviteCode = MutableLiveData<SelfInviteCodeInfo?>()
    /**
     * These flags are written with setValue, which must run on the main thread, so every
     * background callback switches to Dispatchers.Main before changing them.
     */
    val loadingBase = MutableLiveData<Boolean>()
    val loadingTakeToday = MutableLiveData<Boolean>()
    val loadingExportExcel = MutableLiveData<Boolean>()
    val loadingBindSuper = MutableLiveData<Boolean>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_invite_summaries)

        total.setupClickListener {
            startActivity(Intent(this, AtvListInviteUsers::class.java))
        }


        myBoy.setupClickListener {
            startActivity(Intent(this, AtvListInviteInCoins::class.java))
        }

        myGirl.setupClickListener {
            startActivity(Intent(this, AtvListInviteOutCoins::class.java))
        }

        export.setOnClickListener {
            // The dialog's answer does not come back through this call. It lands in
            // PopText2.outputText2, which is observed further down. The hint shows today's date,
            // formatted by getTimeExportString, as an example of the expected input.
            PopText2.take(
                "exportExcel",
                "导出指定日期数据报表",
                "输入日期如(${getTimeExportString(System.currentTimeMillis())})",
                "输入接收手机号"
            ).display(supportFragmentManager)
        }

        // The out-coin list and the export entry show only when gender is 2; a null selfInfo hides
        // both.
        myGirl.visibility = if (selfInfo?.gender == 2) View.VISIBLE else View.GONE
        export.visibility = if (selfInfo?.gender == 2) View.VISIBLE else View.GONE
        loadingBase.observe(this) {
            topLayout.enterLoading.visibility = if (it) View.VISIBLE else View.GONE
            topLayout.loadingText.text = if (it) "数据载入中" else "我的邀请"
        }

        // loadingSaveBitmap comes from core, so this spinner follows that shared flag rather than
        // one owned by this screen.
        loadingSaveBitmap.observe(this) {
            myInviteCodeImageLoading.visibility = if (it) View.VISIBLE else View.GONE
        }

        // Runs on each posted code and re-creates both click actions around the latest info. A
        // null info still shows the copy button and hands null to CopyInviteInfoAction.
        selfInviteCode.observe(this) {
            myInviteCode.text = it?.invitationCode
            myInviteCodeImage.asyncLoad(it?.qrCodeUrl, getDp(140), getDp(140))
            myInviteCodeImage.setupClickListener(SaveInviteImageAction(this))
            myInviteCodeBtn.visibility = View.VISIBLE
            myInviteCodeBtn.setupClickListener(
                CopyInviteInfoAction(it, this)
            )
        }

        myInviteSummaries2Btn.setupClickListener {
            requestTakeTodayReward()
        }

        // When a claim finishes, this re-enables the button at once. The summary observer applies
        // the receiveStatus rule again when request() posts the refreshed summary.
        loadingTakeToday.observe(this) {
            myInviteSummaries2Btn.alpha = if (it) 0.5f else 1.0f
            myInviteSummaries2Btn.isEnabled = !it
            myInviteSummaries2BtnLoading.visibility = if (it) View.VISIBLE else View.GONE
        }
        // The unit suffix follows the same gender rule as above. For gender 2 and todayProfit 30,
        // the second line reads 今日可领取30 followed by the out_coin string. Only receiveStatus 0
        // enables claiming; any other value, or a null summary, leaves the button disabled at half
        // alpha.
        selfInviteSummaryInfo.observe(this) {
            val resString =
                getResString(if (selfInfo?.gender == 2) R.string.out_coin else R.string.in_coin)
            myInviteSummaries1.text = "(已累计邀请${it?.invitationUserCount}人)"
            totalValue.text = "${it?.totalProfit}$resString"
            myInviteSummaries2.text = "今日可领取${it?.todayProfit}$resString"
            myInviteSummaries2Btn.isEnabled = it?.receiveStatus == 0
            myInviteSummaries2Btn.alpha = if (it?.receiveStatus == 0) 1.0f else 0.5f
        }
        // second holds the code typed into the bind dialog. The value is reset to null after use
        // so the same code is not acted on again when the shared value is observed later, and the
        // null check ignores that reset emission.
        PopText.outputText.observe(this) {
            if (it != null) {
                requestBindSuperCheck(it.second)
                PopText.outputText.value = null
            }
        }
        loadingExportExcel.observe(this) {
            export.alpha = if (it) 0.5f else 1.0f
            export.isEnabled = !it
            exportExcelLoading.visibility = if (it) View.VISIBLE else View.GONE
        }
        PopText2.outputText2.observe(this) {
            if (it != null) {
                // second is the date text and third is the receiving phone number, in the order
                // requestExportExcel expects.
                requestExportExcel(it.second, it.third)
                PopText2.outputText2.value = null
            }
        }
        // loadingBase is set true synchronously inside request(), so the title shows the loading
        // text before any result arrives.
        request()

        val totalText = findViewById<TextView>(R.id.totalText)
        val myGirlText = findViewById<TextView>(R.id.myGirlText)
        val myBoyText = findViewById<TextView>(R.id.myBoyText)
        val exportText = findViewById<TextView>(R.id.exportText)
        // it is true for the light theme, which gives dark text and grey spinners; otherwise the
        // text is light and the spinners are white. If AppTheme.light already holds a value, the
        // observer fires on registration and applies the initial colours.
        AppTheme.light.observe(this) {
            myInviteCode.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            myInviteSummaries1.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            myInviteSummaries2.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())

            // 替换进度条颜色
            myInviteCodeImageLoading.indeterminateTintList =
                ColorStateList.valueOf(if (it) "#566470".getColorInt() else "#FFFFFF".getColorInt())
            myInviteSummaries2BtnLoading.indeterminateTintList =
                ColorStateList.valueOf(if (it) "#566470".getColorInt() else "#FFFFFF".getColorInt())
            exportExcelLoading.indeterminateTintList =
                ColorStateList.valueOf(if (it) "#566470".getColorInt() else "#FFFFFF".getColorInt())

            tip.setTextColor(if (it) "#566470".getColorInt() else "#797979".getColorInt())
            myInviteCodeTitle.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            menuLayout.setBackgroundResource(if (it) R.drawable.z_ffffff_10 else R.drawable.z_151515_10)

            totalText.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            myGirlText.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            myBoyText.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            exportText.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            totalValue.setTextColor(if (it) "#566470".getColorInt() else "#797979".getColorInt())
        }
    }

    /**
     * Also called after a successful claim to reload the page. Both fetches run one after the
     * other in a single IO coroutine, and their data is delivered with postValue because this is a
     * background thread.
     */
    internal fun request() {
        loadingBase.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            // Loading ends once both requests have finished
            var summaryDone = false
            var codeDone = false
            processRequest { fetchMyInviteSummary() }
                .onSuccess {
                    selfInviteSummaryInfo.postValue(it)
                    summaryDone = true
                    if (codeDone) {
                        withContext(Dispatchers.Main) {
                            loadingBase.value = false
                        }
                    }
                }.onFailure {
                    summaryDone = true
                    // A failed summary still counts as finished, so one failure cannot leave the
                    // title stuck in its loading state.
                    showTip("获取邀请总收益信息失败：${it.message}")
                    if (codeDone) {
                        withContext(Dispatchers.Main) {
                            loadingBase.value = false
                        }
                    }
                }

            // This request starts only after the summary's callbacks have returned, so summaryDone is
            // already true by the time either of its callbacks runs.
            processRequest { fetchMyInviteCode() }
                .onSuccess {
                    selfInviteCode.postValue(it)
                    codeDone = true
                    if (summaryDone) {
                        withContext(Dispatchers.Main) {
                            loadingBase.value = false
                        }
                    }
                }
                .onFailure {
                    // As on the summary side, a failed fetch still marks itself done so the pair
                    // can complete.
                    codeDone = true
                    showTip("获取用户邀请码失败: ${it.message}")
                    if (summaryDone) {
                        withContext(Dispatchers.Main) {
                            loadingBase.value = false
                        }
                    }
                }
        }
    }

    /**
     * The claim button stays dimmed and disabled through loadingTakeToday until either callback
     * ends the request.
     */
    private fun requestTakeTodayReward() {
        loadingTakeToday.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            processRequest { takeTodayRewardRequest() }
                .onSuccess {
                    showTip(getResString(R.string.invite_take_today_success))
                    withContext(Dispatchers.Main) {
                        // Reloads the summary so the totals and receiveStatus reflect the claim.
                        // It runs on Main because request() sets loadingBase with setValue.
                        request()
                        loadingTakeToday.value = false
                    }
                }
                .onFailure {
                    // The failure message is formatted into invite_no_today_reward, so every
                    // failure, whatever its cause, is shown with that string.
                    showTip(getResString(R.string.invite_no_today_reward, it.message))
                    withContext(Dispatchers.Main) {
                        loadingTakeToday.value = false
                    }
                }
        }
    }

    /**
     * date is the text typed into the export dialog, and phone is the number that receives
     * the report.
     */
    private fun requestExportExcel(date: String, phone: String) {
        // The export button stays disabled with its spinner showing until one of the callbacks
        // resets the flag; success only shows a tip.
        loadingExportExcel.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            processRequest { exportExcelRequest(date, phone) }
                .onSuccess { responseBase ->
                    showTip(getResString(R.string.export_excel_success))
                    withContext(Dispatchers.Main) {
                        loadingExportExcel.value = false
                    }
                }
                .onFailure {
                    showTip(getResString(R.string.export_excel_fail, it.message))
                    withContext(Dispatchers.Main) {
                        loadingExportExcel.value = false
                    }
                }
        }
    }

    /**
     * Sets loadingBindSuper and runs bindSuperCheck with this activity and the code on an IO
     * coroutine. Of the two bind methods here, only requestBindSuper resets the flag, which it
     * does in both of its callbacks.
     */
    private fun requestBindSuperCheck(inviteCode: String) {
        loadingBindSuper.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            bindSuperCheck(this@AtvInviteSummaries, inviteCode)
        }
    }

    /**
     * Performs the bind itself. Success shows a fixed tip, failure shows the error's message as
     * the tip, and both paths clear loadingBindSuper on Main.
     */
    internal fun requestBindSuper(inviteCode: String) {
        loadingBindSuper.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            processRequest { bindInviteCodeRequest(inviteCode) }
                .onSuccess {
                    showTip("绑定成功")
                    withContext(Dispatchers.Main) {
                        loadingBindSuper.value = false
                    }
                }
                .onFailure {
                    showTip(it.message)
                    withContext(Dispatchers.Main) {
                        loadingBindSuper.value = false
                    }
                }
        }
    }
}
