/*
 * Runs a withdrawal screen. It watches the user's profile and coin balances to show which payout
 * accounts are bound and how much can be withdrawn, lets the user pick an account and an amount,
 * and submits a withdrawal request. The two choices live in the string fields withdrawType and
 * countType. Only switchWithdrawType and switchWithdrawCountType write them, which keeps the radio
 * images in step with the stored choice. The submit handler checks the agreement box, turns the
 * account choice into a numeric code, reads the amount, and hands both to requestWithdraw, which
 * reports its progress through loadingApply.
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
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.refreshSelfCoinsLoading
import melnovio.tenacity.tas.requestSelfCoins
import melnovio.tenacity.tas.self
import melnovio.tenacity.tas.selfCoins
import melnovio.tenacity.tas.content.widgets.MaterialEditText
import melnovio.tenacity.tas.content.widgets.PopPipelineMenu

import core.AppTheme
import core.appWithdrawPolicyUrl
import core.getColorInt
import core.getReplaceCurrencyUnitString
import core.getResString
import core.requireAppConfig
import core.setupClickListener
import core.tip
import core.SuperActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AtvWithdraw : SuperActivity() {
    /**
     * Each view is found the first time it is read, so none may be touched before setContentView
     * has run in onCreate.
     */
    private val takeAble by lazy { findViewById<TextView>(R.id.takeAble) }
    private val pipeline by lazy { findViewById<TextView>(R.id.pipeline) }
    private val take by lazy { findViewById<MaterialEditText>(R.id.take) }
    private val submit by lazy { findViewById<TextView>(R.id.submit) }
    private val submitLoading by lazy { findViewById<View>(R.id.submitLoading) }
    private val topLayout by lazy { findViewById<TitleLayout>(R.id.topLayout) }
    private val takeNumInputLayout by lazy { findViewById<View>(R.id.takeNumInputLayout) }
    private val takeType1Layout by lazy { findViewById<View>(R.id.takeType1Layout) }
    private val takeType2Layout by lazy { findViewById<View>(R.id.takeType2Layout) }
    private val takeType1Text by lazy { findViewById<TextView>(R.id.takeType1Text) }
    private val takeType2Text by lazy { findViewById<TextView>(R.id.takeType2Text) }
    private val takeType1Image by lazy { findViewById<ImageView>(R.id.takeType1Image) }
    private val takeType2Image by lazy { findViewById<ImageView>(R.id.takeType2Image) }
    private val pipelineLayout by lazy { findViewById<View>(R.id.pipelineLayout) }
    private val takeLayout by lazy { findViewById<View>(R.id.takeLayout) }
    private val takeNumInputImage by lazy { findViewById<ImageView>(R.id.takeNumInputImage) }
    private val desc by lazy { findViewById<TextView>(R.id.desc) }
    private val text1 by lazy { findViewById<TextView>(R.id.text1) }
    private val text2 by lazy { findViewById<TextView>(R.id.text2) }
    private val takeNumInputText by lazy { findViewById<TextView>(R.id.takeNumInputText) }
    /**
     * Controls the submit button's busy state. It is true while a request is running and goes back
     * to false on both success and failure.
     */
    private val loadingApply: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Holds "ali", "bank" or null. It stays null until a bound account is picked, and the submit
     * handler reads it.
     */
    private var withdrawType: String? = null
    /**
     * Holds "all" or "userInput". It decides whether the amount comes from the cash balance or
     * from the input field.
     */
    private var countType: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_withdraw)
        val menus = findViewById<ImageView>(R.id.menus)
        menus.setupClickListener {
            PopPipelineMenu(it.context).show()
        }
        val policy1 = findViewById<TextView>(R.id.policy1)
        val state = findViewById<ImageView>(R.id.state)
        val withdrawPolicy = findViewById<TextView>(R.id.withdrawPolicy)
        // requireAppConfig is awaited in a coroutine on the main thread. The policy page opens
        // only when it returns true.
        withdrawPolicy.setupClickListener {
            lifecycleScope.launch(Dispatchers.Main) {
                if (requireAppConfig()) {
                    val intent = Intent(it.context, AtvH5::class.java)
                    intent.putExtra("url", appWithdrawPolicyUrl)
                    startActivity(intent)
                }
            }
        }
        // The checkbox keeps its state in the view's tag. A tag that has never been set is not
        // true, so the first tap checks the box.
        state.setupClickListener {
            if (state.tag == true) {
                state.setImageResource(R.mipmap.checkbox_normal)
                state.tag = false
            } else {
                state.setImageResource(R.mipmap.checkbox_selected)
                state.tag = true
            }
        }
        // Both account rows start hidden and appear only once the profile observer finds a
        // non-empty account.
        takeType1Layout.visibility = View.GONE
        takeType2Layout.visibility = View.GONE
        self.observe(this) {
            val zfbAccount = it?.zfbAccount
            if (it != null && zfbAccount != null && zfbAccount.isNotEmpty()) {
                takeType1Text.text = "支付宝账号(${it.zfbAccount})"
                takeType1Layout.visibility = View.VISIBLE

            } else {
                takeType1Layout.visibility = View.GONE
            }
            val bankCard = it?.bankCard
            if (it != null && bankCard != null && bankCard.isNotEmpty()) {
                takeType2Text.text = "银行卡(${it.bankName}|${it.bankCard})"
                takeType2Layout.visibility = View.VISIBLE
            } else {
                takeType2Layout.visibility = View.GONE
            }

            // When both accounts are bound, the bank card becomes the default. Alipay is chosen
            // only when no card exists. This default is applied again on every profile update.
            if (it != null && bankCard != null && bankCard.isNotEmpty()) {
                switchWithdrawType("bank")
            } else {
                val zfbAccount = it?.zfbAccount
                if (it != null && zfbAccount != null && zfbAccount.isNotEmpty()) {
                    switchWithdrawType("ali")
                }
            }

        }
        take.setup("提现金额", 2, false)
        takeType1Layout.setupClickListener {
            switchWithdrawType("ali")
        }
        takeType2Layout.setupClickListener {
            switchWithdrawType("bank")
        }
        // Amount entry starts in manual mode, so the input field is visible from the start.
        switchWithdrawCountType("userInput")
        takeNumInputLayout.setupClickListener {
            switchWithdrawCountType("userInput")
        }
        submit.setupClickListener {
            // The tag is compared with true, so a box that was never tapped (null tag) is refused
            // the same way as an unchecked one.
            if (state.tag != true) {
                "请先阅读并勾选《灵活就业合作伙伴协议》".tip()
                return@setupClickListener
            }
            // withdraw type code passed to applyWithdraw
            val withdrawType = when (withdrawType) {
                "bank" -> 1
                "ali" -> 2
                else -> null
            }
            // A null here means no account was chosen, which is the case when neither account is
            // bound.
            if (withdrawType == null) {
                "该账号未绑定提现方式.请在账号安全中设置".tip()
                return@setupClickListener
            }
            // Despite its name, this value is the amount as a whole number. In "all" mode it is
            // the cash balance; otherwise it is the field's text. Text such as "12.5" or an empty
            // field fails toIntOrNull and becomes 0.
            val countType = when {
                countType == "all" -> {
                    selfCoins.value?.cashBalance?.toIntOrNull() ?: 0
                }
                else -> {
                    take.input.text.toString().toIntOrNull() ?: 0
                }
            }
            // Zero or negative amounts are stopped here before any request goes out, and that
            // includes input that could not be parsed.
            if (countType <= 0) {
                "提现金额输入错误".tip()
                return@setupClickListener
            }
            requestWithdraw(withdrawType, countType)
        }
        // The withdrawable figure uses the same integer parse as "all" mode. A cashBalance of
        // "30.5" therefore displays as 0 here.
        selfCoins.observe(this) {
            pipeline.text = "余额 ${it?.goldBalance}${getResString(R.string.out_coin)}"
            takeAble.text = "可提${it?.cashBalance?.toIntOrNull() ?: 0}元"
            desc.text = it?.withdrawInstructions?.let { instructions -> instructions.getReplaceCurrencyUnitString() }
        }
        // The balance and amount sections appear after a load finishes. This observer never hides
        // them again.
        refreshSelfCoinsLoading.observe(this) { loading ->
            topLayout.enterLoading.visibility = if (loading) View.VISIBLE else View.GONE
            topLayout.loadingText.text = if (loading) "数据载入中" else "提现"
            if (!loading) {
                pipelineLayout.visibility = View.VISIBLE
            }
            if (!loading) {
                takeLayout.visibility = View.VISIBLE
            }
        }
        // Disabling and dimming submit during a request stops a second tap from sending a
        // duplicate withdrawal.
        loadingApply.observe(this) { loading ->
            submitLoading.visibility = if (loading) View.VISIBLE else View.GONE
            submit.isEnabled = !loading
            submit.alpha = if (loading) 0.5f else 1f
        }
        // A true value selects dark text and tints for a light background. A false value selects
        // light colours for a dark background.
        AppTheme.light.observe(this) {
            state.imageTintList = ColorStateList.valueOf(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            policy1.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            withdrawPolicy.setTextColor(if (it) getColorInt("#133c9a") else getColorInt("#fdfd70"))
            menus.imageTintList = ColorStateList.valueOf(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            text1.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            text2.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            takeNumInputText.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            takeType1Text.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            takeType2Text.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            takeNumInputImage.imageTintList = ColorStateList.valueOf(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            takeType1Image.imageTintList = ColorStateList.valueOf(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            takeType2Image.imageTintList = ColorStateList.valueOf(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            desc.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
        }
    }

    /**
     * Stores the choice and swaps the two radio images. An unknown type is still stored but leaves
     * both images as they were.
     */
    private fun switchWithdrawType(type: String) {
        withdrawType = type
        when (type) {
            "ali" -> {
                takeType1Image.setImageResource(R.mipmap.radio_checked)
                takeType2Image.setImageResource(R.mipmap.radio_uncheck)
            }
            "bank" -> {
                takeType1Image.setImageResource(R.mipmap.radio_uncheck)
                takeType2Image.setImageResource(R.mipmap.radio_checked)
            }
        }
    }

    /**
     * "all" hides the input field because the amount is then the whole cash balance. "userInput"
     * shows the field again.
     */
    private fun switchWithdrawCountType(type: String) {
        countType = type
        when (type) {
            "all" -> {
                takeNumInputImage.setImageResource(R.mipmap.radio_uncheck)
                take.visibility = View.GONE
            }
            "userInput" -> {
                takeNumInputImage.setImageResource(R.mipmap.radio_checked)
                take.visibility = View.VISIBLE
            }
        }
    }

    /**
     * loadingApply is set on the main thread before the work moves to IO. Both callbacks switch
     * back to Main because a LiveData value must be set on the main thread. The amount is passed
     * first, then the account code, then a fixed 0. On success, requestSelfCoins is called so the
     * balances can be refetched.
     */
    private fun requestWithdraw(withdrawType: Int, value: Int) {
        loadingApply.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            processRequest { api.applyWithdraw(value, withdrawType, 0) }
                .onSuccess {
                    withContext(Dispatchers.Main) {
                        "申请成功".tip()
                        requestSelfCoins()
                        loadingApply.value = false
                    }
                }
                .onFailure {
                    withContext(Dispatchers.Main) {
                        loadingApply.value = false
                    }
                }
        }
    }

}
