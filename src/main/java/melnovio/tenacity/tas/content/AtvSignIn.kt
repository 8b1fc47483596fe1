/*
 * Runs a two-stage phone sign-in screen: first an SMS-code form with an agreement checkbox, then,
 * once the shared sign-in event reports "gender", a gender and optional invite-code form. The
 * buttons call top-level request functions. The activity learns the results only by observing
 * shared LiveData objects (loading flags, countdowns, the sign-in event) registered in onCreate.
 * The checkbox state and the chosen gender live in view tags, and a local countdown blocks the
 * enter button for a few seconds after each gender pick. A global flag tracks whether the screen
 * exists, and dialogs that depend on the channel or on a stored logout notice are shown on top.
 */
package melnovio.tenacity.tas.content

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.widgets.MaterialEditText
import melnovio.tenacity.tas.genderProcessing
import melnovio.tenacity.tas.requestSelectGender
import melnovio.tenacity.tas.requestSignIn
import melnovio.tenacity.tas.requestSmsCode
import melnovio.tenacity.tas.sendSmsCodeLoading
import melnovio.tenacity.tas.signInEvent
import melnovio.tenacity.tas.signInProcessing
import melnovio.tenacity.tas.smsCodeCountdown
import core.AppEnv
import core.AppTheme
import core.SuperActivity
import core.activityFinishAll
import core.appChannel
import core.appConfigPrivacyPolicyUrl
import core.appConfigTermsOfServiceUrl
import core.closeKeyboard
import core.getColorInt
import core.isDebug
import core.readByDisk
import core.requireAppConfig
import core.setupClickListener
import core.systemWindowInsetsTop
import core.tip
import core.writeToDisk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Set to true in onCreate and to false in onDestroy of AtvSignIn, so other code can check whether
 * a sign-in screen is alive; with two instances, the first one destroyed clears it.
 */
var isSignInShowing = false

class AtvSignIn : SuperActivity() {
    override val statusBarColorLight: Int = getColorInt("#011B1C1E")
    override val navigationBarColorLight: Int = getColorInt("#011B1C1E")

    override val statusBarColorDark: Int = getColorInt("#011B1C1E")
    override val navigationBarColorDark: Int = getColorInt("#011B1C1E")

    override val navigationBarTranslucent: Boolean = true

    /**
     * Seconds left before the enter button can be used. It is written only by startEnterCountdown,
     * and its observer keeps enter disabled while the value is positive.
     */
    private val enterCountdown = MutableLiveData<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_sign_in)

        setupClickListener(findViewById<View>(R.id.basicLayout)) {
            closeKeyboard()
        }

        findViewById<ImageView>(R.id.sysStatusBar).setPadding(0, systemWindowInsetsTop, 0, 0)

        isSignInShowing = true

        val state = findViewById<ImageView>(R.id.state)
        val termsOfService = findViewById<View>(R.id.termsOfService)
        val privacyPolicy = findViewById<View>(R.id.privacyPolicy)
        val close = findViewById<ImageView>(R.id.close)
        val genderMale = findViewById<View>(R.id.genderMale)
        val genderFemale = findViewById<View>(R.id.genderFemale)

        val phoneInput = findViewById<MaterialEditText>(R.id.phoneInput)
        val codeInput = findViewById<MaterialEditText>(R.id.codeInput)

        val phoneLayout = findViewById<View>(R.id.phoneLayout)

        val tip = findViewById<TextView>(R.id.tip)
        
        val submit = findViewById<View>(R.id.submit)
        val loading = findViewById<View>(R.id.loading)
        val requireCode = findViewById<TextView>(R.id.requireCode)

        val enter = findViewById<TextView>(R.id.enter)
        val enterLoading = findViewById<View>(R.id.enterLoading)
        val enterTip = findViewById<View>(R.id.enterTip)

        val inviteCodeInput = findViewById<MaterialEditText>(R.id.inviteCodeInput)

        val policyLayout = findViewById<View>(R.id.policyLayout)

        // Every section is hidden first and only the phone and policy sections are shown again
        // below, which leaves the first stage on screen; the gender stage stays hidden until
        // signInEvent emits "gender".
        enterTip.visibility = View.GONE
        enterLoading.visibility = View.GONE
        enter.visibility = View.GONE

        phoneLayout.visibility = View.GONE

        policyLayout.visibility = View.GONE

        genderMale.visibility = View.GONE
        genderFemale.visibility = View.GONE
        inviteCodeInput.visibility = View.GONE
        inviteCodeInput.setup("请输入邀请码(选填)", 1, false, null, false)

        phoneInput.setup("请输入手机号", 3, false, 11, false)
        codeInput.setup("请输入验证码", 2, false, null, false)

        tip.text = ""

        requireCode.text = "获取验证码"

        setupClickListener(close) {
            finish()
        }

        phoneLayout.visibility = View.VISIBLE

        policyLayout.visibility = View.VISIBLE

        // A pick counts only while enter is enabled, so taps during a running countdown or a
        // pending gender request are ignored. genderMale.tag holds the choice for both buttons and
        // stays null until one of them is tapped.
        setupClickListener(genderMale) {
            if (enter.isEnabled) {
                tip.text = "你正处于账号注册流程。(已预选性别为男生)"
                genderMale.tag = true
                startEnterCountdown()
            }
        }

        setupClickListener(genderFemale) {
            if (enter.isEnabled) {
                tip.text = "你正处于账号注册流程。(已预选性别为女生)"
                genderMale.tag = false
                startEnterCountdown()
            }
        }

        setupClickListener(termsOfService) {
            lifecycleScope.launch(Dispatchers.Main) {
                // requireAppConfig suspends, and when it returns false no page is opened.
                if (requireAppConfig()) {
                    val intent = Intent(this@AtvSignIn, AtvH5::class.java)
                    intent.putExtra("url", appConfigTermsOfServiceUrl)
                    startActivity(intent)
                }
            }
        }

        setupClickListener(privacyPolicy) {
            lifecycleScope.launch(Dispatchers.Main) {
                if (requireAppConfig()) {
                    val intent = Intent(this@AtvSignIn, AtvH5::class.java)
                    intent.putExtra("url", appConfigPrivacyPolicyUrl)
                    startActivity(intent)
                }
            }
        }

        // The tag starts as null, so the first tap selects the box.
        setupClickListener(state) {
            if (state.tag == true) {
                state.setImageResource(R.mipmap.checkbox_normal)
                state.tag = false
            } else {
                state.setImageResource(R.mipmap.checkbox_selected)
                state.tag = true
            }
        }

        setupClickListener(requireCode) {
            val phone = phoneInput.input.text.toString().trim()
            if (phone.isEmpty()) {
                tip("请输入手机号")
            } else {
                requestSmsCode(phone)
            }
        }

        setupClickListener(submit) {
            closeKeyboard()

            // The agreement is checked before the fields, so an unchecked box is reported even
            // when both fields are empty.
            if (state.tag != true) {
                tip("请先阅读并勾选《用户协议》《隐私政策》")
                return@setupClickListener
            }

            val phone = phoneInput.input.text.toString().trim()
            val code = codeInput.input.text.toString().trim()

            if (phone.isEmpty()) {
                tip("请输入手机号")
            } else if (code.isEmpty()) {
                tip("请输入验证码")
            } else {
                submit.requestFocus()
                requestSignIn(phone, code)
            }
        }

        setupClickListener(enter) {
            // the selected gender is kept in genderMale's tag: true = male, false = female
            if (genderMale.tag != true && genderMale.tag != false) {
                tip("请选择性别")
            } else {
                val inviteCode = inviteCodeInput.input.text.toString().trim()
                // Gender is sent as 1 for male and 2 for female, with an empty string when no
                // invite code was typed.
                requestSelectGender(if (genderMale.tag == true) 1 else 2, inviteCode)
            }
        }

        // Both this observer and the genderProcessing observer write enter.isEnabled, so whichever
        // emits last decides the button state.
        enterCountdown.observe(this) {
            if (it > 0) {
                enter.text = "提交绑定性别(${if (genderMale.tag == true) "男" else "女"})后进入主页(${it}s)"
                enter.alpha = 0.5f
                enter.isEnabled = false
            } else {
                enter.text = "提交绑定性别(${if (genderMale.tag == true) "男" else "女"})后进入主页"
                enter.alpha = 1.0f
                enter.isEnabled = true
            }
        }

        // sendSmsCodeLoading and smsCodeCountdown both set requireCode.isEnabled, so the latest
        // emission of either one wins.
        sendSmsCodeLoading.observe(this) {
            requireCode.alpha = if (it) 0.5f else 1.0f
            requireCode.isEnabled = !it
        }

        smsCodeCountdown.observe(this) {
            if (it > 0) {
                requireCode.text = "${it}s"
                requireCode.isEnabled = false
            } else {
                requireCode.text = "重新获取"
                requireCode.isEnabled = true
            }
        }

        genderProcessing.observe(this) {
            enterLoading.visibility = if (it) View.VISIBLE else View.GONE
            enter.alpha = if (it) 0.5f else 1.0f
            enter.isEnabled = !it
        }

        signInProcessing.observe(this) {
            loading.visibility = if (it) View.VISIBLE else View.GONE

            submit.alpha = if (it) 0.5f else 1.0f
            submit.isEnabled = !it
        }

        // "home" opens the main screen and finishes this one, "gender" switches to the second
        // stage, and any other value is ignored.
        signInEvent.observe(this) {
            if (it == "home") {
                startActivity(Intent(this, AtvHome::class.java))
                finish()
            } else if (it == "gender") {
                closeKeyboard()

                genderMale.visibility = View.VISIBLE
                genderFemale.visibility = View.VISIBLE
                inviteCodeInput.visibility = View.VISIBLE

                enter.visibility = View.VISIBLE
                enterTip.visibility = View.VISIBLE

                phoneLayout.visibility = View.GONE

                policyLayout.visibility = View.GONE

                tip.text = "你正处于账号注册流程。请选择性别"
            }
        }

        // Loads the config early so the policy links above can usually open at once; the result is
        // not used here.
        lifecycleScope.launch(Dispatchers.Main) {
            requireAppConfig()
        }

        findViewById<View>(R.id.switchEnv).setOnClickListener {
            AppEnv.switch()
        }

        val loginTitle = findViewById<TextView>(R.id.loginTitle)
        val appText = findViewById<TextView>(R.id.appText)
        val policy1 = findViewById<TextView>(R.id.policy1)

        // The emitted value is ignored, so every emission applies the same colors.
        AppTheme.light.observe(this) {
            close.imageTintList = ColorStateList.valueOf(getColorInt("#E9E9E9"))
            state.imageTintList = ColorStateList.valueOf(getColorInt("#E9E9E9"))

            appText.setTextColor(getColorInt("#E9E9E9"))
            loginTitle.setTextColor(getColorInt("#E9E9E9"))
            policy1.setTextColor(getColorInt("#E9E9E9"))

            tip.setTextColor(getColorInt("#797979"))
            requireCode.setTextColor(getColorInt("#797979"))
        }

        // Non-debug builds store "release" under the "env" key each time this screen is created.
        if (!isDebug) {
            writeToDisk("env", "release")
        }

        displayAlertByChannel()
    }

    fun startEnterCountdown() {
        lifecycleScope.launch(Dispatchers.Main) {
            // Trace: 4 is set and then 3 at once; after one second the value becomes 2, then 1,
            // then 0, which enables enter again, so the button stays blocked for about three
            // seconds. Because this runs on the main dispatcher, each setValue reaches the
            // observer right away.
            enterCountdown.value = 4L
            var num = 4L
            while (num > 0) {
                num--
                enterCountdown.value = num
                delay(1000)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val logoutMessage = readByDisk("logoutMessage")
        // The stored notice appears in a dialog that can't be cancelled and is then overwritten
        // with an empty string, so it shows only once; a null or empty value skips the dialog.
        if (logoutMessage != null && logoutMessage.isNotEmpty()) {
            PopAlert.Builder(this)
                .setTitle("下线通知")
                .setMessage(logoutMessage)
                .setPositiveButton("确定") { _, _ -> }
                .setCancelable(false)
                .create()
                .show()

            writeToDisk("logoutMessage", "")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the flag set in onCreate.
        isSignInShowing = false
    }

    private fun displayAlertByChannel() {
        when {
            // Channels are matched by substring, so any channel name that contains one of these
            // keys matches, and the first matching branch wins. The PopPolicy callback does
            // nothing, and this runs on every onCreate.
            appChannel.contains("bytedance") || appChannel.contains("xiaomi") || appChannel.contains("yyb") -> {
                PopPolicy.Builder(this)
                    .setCallback { _, _ ->

                    }.create().show()
            }
            appChannel.contains("oppo") -> {
                // The negative button closes all activities through activityFinishAll, while the
                // positive button only dismisses the dialog.
                PopAlert.Builder(this)
                    .setTitle("每日首次登录弹窗提醒")
                    .setMessage("本应用属于婚恋相亲类应用。涉及婚恋相亲功能，禁止未成年人注册使用。")
                    .setPositiveButton("继续使用") { _, _ -> }
                    .setNegativeButton("退出应用") { _, _ -> activityFinishAll() }
                    .create()
                    .show()
            }
            else -> {
            }
        }

    }
}
