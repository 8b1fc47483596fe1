/*
 * Drives an account verification screen with four sections: ID-based real name, face, bank card
 * and the ali account. onCreate wires the inputs and buttons, then registers LiveData observers.
 * The observer on self decides which sections, forms and status lines are visible from the user's
 * status fields: face opens only after the name is bound, and bank and ali open only after the
 * face is bound. Each submit checks its fields on the main thread, sets that section's loading
 * flag and runs a helper on an IO coroutine in lifecycleScope. The face bind starts from
 * userFaceStickyEvent rather than a click, and clickedRebind toggles forms using view tags as
 * state.
 */
package melnovio.tenacity.tas.content

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.user.AtvUserEdit
import melnovio.tenacity.tas.content.widgets.MaterialEditText
import melnovio.tenacity.tas.refreshSelfLoading
import melnovio.tenacity.tas.requestRefreshSelfInfo
import melnovio.tenacity.tas.self
import core.AppTheme
import core.SuperActivity
import core.closeKeyboard
import core.getColorInt
import core.getMd5
import core.setupClickListener
import core.tip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AtvAuth : SuperActivity() {

    private val topLayout by lazy { findViewById<TitleLayout>(R.id.topLayout) }

    /**
     * Exposed as internal. num32Ref only displays the bank name: it is disabled in onCreate, so it
     * cannot be typed into.
     */
    internal val num32Ref by lazy { findViewById<MaterialEditText>(R.id.num32Ref) }
    internal val queryCardRef by lazy { findViewById<TextView>(R.id.queryCardRef) }
    private val nameLayout by lazy { findViewById<View>(R.id.nameLayout) }
    private val nameStatus by lazy { findViewById<TextView>(R.id.nameStatus) }
    internal val rebindRealName by lazy { findViewById<TextView>(R.id.rebindRealName) }
    private val realNameInput by lazy { findViewById<MaterialEditText>(R.id.realNameInput) }
    private val num18 by lazy { findViewById<MaterialEditText>(R.id.num18) }
    private val genderTip by lazy { findViewById<View>(R.id.genderTip) }
    private val submitBindName by lazy { findViewById<View>(R.id.submitBindName) }
    private val submitBindNameLoading by lazy { findViewById<View>(R.id.submitBindNameLoading) }
    private val faceLayout by lazy { findViewById<View>(R.id.faceLayout) }
    private val faceStatus by lazy { findViewById<TextView>(R.id.faceStatus) }
    internal val rebindFace by lazy { findViewById<TextView>(R.id.rebindFace) }
    private val editAvatar by lazy { findViewById<View>(R.id.editAvatar) }
    private val submitBindFace by lazy { findViewById<View>(R.id.submitBindFace) }
    private val submitBindFaceLoading by lazy { findViewById<View>(R.id.submitBindFaceLoading) }
    private val stashLayout by lazy { findViewById<View>(R.id.stashLayout) }
    private val stashStatus by lazy { findViewById<TextView>(R.id.stashStatus) }
    internal val rebindStash by lazy { findViewById<TextView>(R.id.rebindStash) }
    private val realNameInput2 by lazy { findViewById<MaterialEditText>(R.id.realNameInput2) }
    private val num182 by lazy { findViewById<MaterialEditText>(R.id.num182) }
    private val num32 by lazy { findViewById<MaterialEditText>(R.id.num32) }
    private val num32RefLoading by lazy { findViewById<View>(R.id.num32RefLoading) }
    private val submitBindStash by lazy { findViewById<View>(R.id.submitBindStash) }
    private val submitBindStashLoading by lazy { findViewById<View>(R.id.submitBindStashLoading) }

    private val aliLayout by lazy { findViewById<View>(R.id.aliLayout) }
    private val aliStatus by lazy { findViewById<TextView>(R.id.aliStatus) }
    internal val rebindAli by lazy { findViewById<TextView>(R.id.rebindAli) }
    private val realNameInput3 by lazy { findViewById<MaterialEditText>(R.id.realNameInput3) }
    private val num183 by lazy { findViewById<MaterialEditText>(R.id.num183) }
    private val aliText by lazy { findViewById<MaterialEditText>(R.id.aliText) }
    private val phone by lazy { findViewById<MaterialEditText>(R.id.phone) }
    private val submitBindAli by lazy { findViewById<View>(R.id.submitBindAli) }
    private val submitBindAliLoading by lazy { findViewById<View>(R.id.submitBindAliLoading) }

    /**
     * Bank name used by the bank-card submit. Nothing in this class assigns it, and that submit
     * refuses to proceed while it is null or empty.
     */
    internal var backCardInfo: String? = null

    /**
     * internal like the other loading flags, so code elsewhere in the module can update it.
     */
    internal val loadingTakeNum32Ref = MutableLiveData<Boolean>()

    /**
     * Each flag is set to true just before its coroutine starts. While it is true, its observer
     * dims the matching button to half alpha and disables it. No code in this class sets a flag
     * back to false.
     */
    internal val loadingRealName = MutableLiveData<Boolean>()
    internal val loadingFace = MutableLiveData<Boolean>()
    internal val loadingStash = MutableLiveData<Boolean>()
    internal val loadingAli = MutableLiveData<Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_auth)
        // Touching the root view hides the soft keyboard.
        findViewById<View>(R.id.root).setOnTouchListener { _, _ ->
            closeKeyboard()
            // Returning false leaves the touch unconsumed, so normal touch handling still runs.
            false
        }
        realNameInput.setup("姓名", 1)
        num18.setup("身份证号", 1)

        realNameInput2.setup("姓名", 1)
        num182.setup("身份证号", 1)
        num32.setup("借记卡/信用卡号", 2)
        num32Ref.setup("开户行", 1)
        num32Ref.isEnabled = false

        realNameInput3.setup("姓名", 1)
        num183.setup("身份证号", 1)
        aliText.setup("支付宝账号", 1)
        phone.setup("手机号", 3, false, 11)

        // Only the name section is forced visible here. The self observer sets the face, bank and
        // ali sections once data arrives.
        nameLayout.visibility = View.VISIBLE

        // All four rebind links get an underline and call clickedRebind with a section key, which
        // must match a branch of its when.
        with(rebindRealName) {
            paint.flags = Paint.UNDERLINE_TEXT_FLAG
            setupClickListener {
                clickedRebind("realName")
            }
        }

        with(rebindFace) {
            paint.flags = Paint.UNDERLINE_TEXT_FLAG
            setupClickListener {
                clickedRebind("face")
            }
        }

        with(rebindStash) {
            paint.flags = Paint.UNDERLINE_TEXT_FLAG
            setupClickListener {
                clickedRebind("stash")
            }
        }

        with(rebindAli) {
            paint.flags = Paint.UNDERLINE_TEXT_FLAG
            setupClickListener {
                clickedRebind("ali")
            }
        }

        // Bank lookup link. The card number is trimmed here, while the bank-card submit below
        // reads the same field untrimmed.
        with(queryCardRef) {
            paint.flags = Paint.UNDERLINE_TEXT_FLAG
            setupClickListener {
                val cardNumber = num32.input.text.toString().trim()
                requestTakeNum32Ref(cardNumber)
            }
        }

        with(submitBindName) {
            setupClickListener {

                val realName = realNameInput.input.text.toString()
                val idCard = num18.input.text.toString()
                // Both fields only need to be non-empty; no format check is made here.
                if (realName.isNotEmpty() && idCard.isNotEmpty()) {
                    requestBindName(realName, idCard)
                } else {
                    tip("请填写完整信息后进行身份证绑定")
                }
            }
        }

        with(editAvatar) {
            setupClickListener {
                startActivity(Intent(this@AtvAuth, AtvUserEdit::class.java))
            }
        }

        // This button only opens AtvTakeFace. The bind itself starts from the userFaceStickyEvent
        // observer below.
        with(submitBindFace) {
            setupClickListener {
                startActivity(Intent(this@AtvAuth, AtvTakeFace::class.java))
            }
        }

        with(submitBindStash) {
            setupClickListener {
                val realName = realNameInput2.input.text.toString()
                val idCard = num182.input.text.toString()
                val cardNumber = num32.input.text.toString()
                // Taken from backCardInfo, not from the text in num32Ref, so what that field shows
                // does not affect the submit.
                val bankName = backCardInfo

                // Checks run in field order and stop at the first gap, so only one prompt shows
                // per tap. The last check asks the user to run the bank lookup.
                if (realName.isEmpty()) {
                    tip("请填写姓名")
                    return@setupClickListener
                }
                if (idCard.isEmpty()) {
                    tip("请填写身份证号")
                    return@setupClickListener
                }
                if (cardNumber.isEmpty()) {
                    tip("请填写银行卡号")
                    return@setupClickListener
                }
                if (bankName.isNullOrEmpty()) {
                    tip("请查询开户行")
                    return@setupClickListener
                }


                // bankName is smart-cast to a non-null String after the isNullOrEmpty check above.
                requestBindNum32(realName, idCard, cardNumber, bankName)
            }
        }

        with(submitBindAli) {
            setupClickListener {
                val realName = realNameInput3.input.text.toString()
                val idCard = num183.input.text.toString()
                val aliAccount = aliText.input.text.toString()
                val phoneNumber = phone.input.text.toString()

                // All four fields must be non-empty, and one generic prompt covers any gap.
                if (realName.isNotEmpty() && idCard.isNotEmpty() && aliAccount.isNotEmpty() && phoneNumber.isNotEmpty()) {
                    requestBindAli(realName, idCard, aliAccount, phoneNumber)
                } else {
                    tip("请填写完整信息后进行支付宝绑定")
                }
            }
        }

        // Runs on every change of self and rebuilds the visible state of all four sections. A null
        // user is treated like an unverified one.
        self.observe(this) {
            // realNameStatus 2 shows the bound text in green and 1 shows the review text in
            // orange. Both hide the form and show name and ID number in the status line.
            if (it != null && it.realNameStatus == 2) {
                realNameInput.visibility = View.GONE
                num18.visibility = View.GONE
                genderTip.visibility = View.GONE
                submitBindName.visibility = View.GONE
                nameStatus.visibility = View.VISIBLE
                nameStatus.text = "已绑定(${it.realName}|${it.idCardNumber})"
                nameStatus.setTextColor(getColorInt("#00A800"))
                rebindRealName.visibility = View.GONE
            } else if (it != null && it.realNameStatus == 1) {
                realNameInput.visibility = View.GONE
                num18.visibility = View.GONE
                genderTip.visibility = View.GONE
                submitBindName.visibility = View.GONE
                nameStatus.visibility = View.VISIBLE
                nameStatus.text = "审查中(${it.realName}|${it.idCardNumber})"
                nameStatus.setTextColor(getColorInt("#ffaa00"))
                rebindRealName.visibility = View.GONE
            } else {
                realNameInput.visibility = View.VISIBLE
                num18.visibility = View.VISIBLE
                genderTip.visibility = View.VISIBLE
                submitBindName.visibility = View.VISIBLE
                nameStatus.visibility = View.GONE
                rebindRealName.visibility = View.GONE
            }

            // The face section appears only once realNameStatus is 2. realPersonStatus uses the
            // opposite coding: 1 gives the bound text and 2 the review text.
            faceLayout.visibility = if (it != null && it.realNameStatus == 2) View.VISIBLE else View.GONE
            // rebindStash is set here, but the bank block below sets it again, so that later write
            // wins. For example, realPersonStatus 2 with no bank card ends with rebindStash
            // visible even though this branch hid it.
            if (it != null && it.realPersonStatus == 1) {
                rebindStash.visibility = View.VISIBLE
                faceStatus.visibility = View.VISIBLE
                rebindFace.visibility = View.VISIBLE
                // The status shows the MD5 of realPersonImg, not the image itself. If
                // realPersonImg is null, the template prints null.
                faceStatus.text = "已绑定(${it.realPersonImg?.getMd5()})"
                faceStatus.setTextColor(getColorInt("#00A800"))
                submitBindFace.visibility = View.GONE
                editAvatar.visibility = View.GONE
            } else if (it != null && it.realPersonStatus == 2) {
                rebindStash.visibility = View.GONE
                faceStatus.visibility = View.VISIBLE
                rebindFace.visibility = View.GONE
                faceStatus.text = "审查中(${it.realPersonImg?.getMd5()})"
                faceStatus.setTextColor(getColorInt("#FFAA00"))
                submitBindFace.visibility = View.GONE
                editAvatar.visibility = View.GONE
            } else {
                faceStatus.visibility = View.GONE
                rebindFace.visibility = View.GONE
                rebindStash.visibility = View.GONE
                submitBindFace.visibility = View.VISIBLE
                editAvatar.visibility = View.VISIBLE
            }

            // The bank and ali sections are both gated on realPersonStatus 1, so they stay hidden
            // until the face is bound.
            stashLayout.visibility = if (it != null && it.realPersonStatus == 1) View.VISIBLE else View.GONE
            // A non-empty bankCard counts as bound, whatever the status fields say.
            if (it != null && !it.bankCard.isNullOrEmpty()) {
                stashStatus.visibility = View.VISIBLE
                stashStatus.text = "已绑定(${it.bankName}|${it.bankCard})"
                stashStatus.setTextColor(getColorInt("#00A800"))
                realNameInput2.visibility = View.GONE
                num182.visibility = View.GONE
                num32.visibility = View.GONE
                num32Ref.visibility = View.GONE
                queryCardRef.visibility = View.GONE
                submitBindStash.visibility = View.GONE
                rebindStash.visibility = View.GONE
            } else {
                stashStatus.visibility = View.GONE
                rebindStash.visibility = View.VISIBLE
            }

            aliLayout.visibility = if (it != null && it.realPersonStatus == 1) View.VISIBLE else View.GONE
            // The bound state is decided only by a non-empty zfbAccount.
            if (it != null && !it.zfbAccount.isNullOrEmpty()) {
                aliStatus.visibility = View.VISIBLE
                aliStatus.text = "已绑定(${it.zfbAccount})"
                aliStatus.setTextColor(getColorInt("#00A800"))
                realNameInput3.visibility = View.GONE
                num183.visibility = View.GONE
                aliText.visibility = View.GONE
                phone.visibility = View.GONE
                submitBindAli.visibility = View.GONE
                rebindAli.visibility = View.GONE
            } else {
                aliStatus.visibility = View.GONE
                rebindAli.visibility = View.VISIBLE
            }
        }


        // While a lookup runs, the link is dimmed and disabled, so a second lookup cannot start
        // until the flag clears.
        this.loadingTakeNum32Ref.observe(this) {
            num32RefLoading.visibility = if (it) View.VISIBLE else View.GONE
            queryCardRef.isEnabled = !it
            queryCardRef.alpha = if (it) 0.5F else 1F
        }

        loadingRealName.observe(this) {
            submitBindNameLoading.visibility = if (it) View.VISIBLE else View.GONE
            submitBindName.alpha = if (it) 0.5F else 1F
            submitBindName.isEnabled = !it
        }

        // Face loading also locks editAvatar, since both buttons belong to the face form.
        loadingFace.observe(this) {
            editAvatar.alpha = if (it) 0.5F else 1F
            editAvatar.isEnabled = !it
            submitBindFaceLoading.visibility = if (it) View.VISIBLE else View.GONE
            submitBindFace.alpha = if (it) 0.5F else 1F
            submitBindFace.isEnabled = !it
        }

        loadingStash.observe(this) {
            submitBindStashLoading.visibility = if (it) View.VISIBLE else View.GONE
            submitBindStash.alpha = if (it) 0.5F else 1F
            submitBindStash.isEnabled = !it
        }

        loadingAli.observe(this) {
            submitBindAliLoading.visibility = if (it) View.VISIBLE else View.GONE
            submitBindAli.alpha = if (it) 0.5F else 1F
            submitBindAli.isEnabled = !it
        }

        // Shared refresh flag. It drives the title bar spinner and swaps the title text for a
        // loading label.
        refreshSelfLoading.observe(this) {
            topLayout.enterLoading.visibility = if (it) View.VISIBLE else View.GONE
            topLayout.loadingText.text = if (it) "数据载入中" else "账号安全"
        }

        // A non-null value triggers the face bind. The observer also receives the current value
        // when it becomes active, not only later changes.
        userFaceStickyEvent.observe(this) {
            if (it != null) {
                requestBindFace()
                // Resetting to null makes the null check above skip any later delivery of the same
                // event, so one capture triggers one bind.
                userFaceStickyEvent.value = null
            }
        }

        // Called after every observer is registered, so the refreshed self and loading states
        // reach all of them.
        requestRefreshSelfInfo()

        val realNameTip = findViewById<TextView>(R.id.realName)
        val faceTip = findViewById<TextView>(R.id.face)
        val stashTip = findViewById<TextView>(R.id.stash)
        val aliTip = findViewById<TextView>(R.id.ali)
        // light == true treats null as dark, which gives white titles until a theme value arrives.
        AppTheme.light.observe(this) { light ->
            // section titles follow the current theme
            val color = if (light == true) Color.BLACK else Color.WHITE
            realNameTip.setTextColor(color)
            faceTip.setTextColor(color)
            stashTip.setTextColor(color)
            aliTip.setTextColor(color)
        }
    }

    private fun requestBindName(realName: String, idCard: String) {
        // Set before launch, on the main thread, because LiveData.setValue must run on the main
        // thread and the work below runs on IO.
        loadingRealName.value = true
        // lifecycleScope cancels the coroutine when the activity is destroyed. The activity itself
        // is passed to bindName.
        lifecycleScope.launch(Dispatchers.IO) {
            bindName(realName, idCard, this@AtvAuth)
        }
    }

    /**
     * Empty input is rejected with a prompt before any flag is set, so no spinner appears.
     */
    private fun requestTakeNum32Ref(cardNumber: String) {
        if (cardNumber.isEmpty()) {
            tip("请输入借记卡/信用卡号后再查询开户行")
            return
        }
        loadingTakeNum32Ref.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            takeNum32RefRequest(cardNumber, this@AtvAuth)
        }
    }

    private fun requestBindNum32(realName: String, idCard: String, cardNumber: String, bankName: String) {
        loadingStash.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            bindNum32Request(realName, idCard, cardNumber, bankName)
        }
    }

    private fun requestBindAli(realName: String, idCard: String, ali: String, phone: String) {
        loadingAli.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            // The value returned by AtvAuthBindAliRequest(...) is invoked at once on the IO
            // thread.
            AtvAuthBindAliRequest(realName, idCard, ali, phone, this@AtvAuth)()
        }
    }

    /**
     * Hides every form in all sections first, so at most one section's form is open after a click.
     */
    private fun clickedRebind(section: String) {
        closeKeyboard()
        realNameInput.visibility = View.GONE
        num18.visibility = View.GONE
        genderTip.visibility = View.GONE
        submitBindName.visibility = View.GONE
        submitBindFace.visibility = View.GONE
        editAvatar.visibility = View.GONE
        realNameInput2.visibility = View.GONE
        num182.visibility = View.GONE
        num32.visibility = View.GONE
        num32Ref.visibility = View.GONE
        queryCardRef.visibility = View.GONE
        submitBindStash.visibility = View.GONE
        realNameInput3.visibility = View.GONE
        num183.visibility = View.GONE
        aliText.visibility = View.GONE
        phone.visibility = View.GONE
        submitBindAli.visibility = View.GONE

        when (section) {
            "realName" -> {
                // Every form was hidden just above, so v is false here and this branch always
                // opens the ID form. Unlike the other branches, it keeps no tag.
                val v = submitBindName.visibility == View.VISIBLE
                realNameInput.visibility = if (v) View.GONE else View.VISIBLE
                num18.visibility = if (v) View.GONE else View.VISIBLE
                genderTip.visibility = if (v) View.GONE else View.VISIBLE
                submitBindName.visibility = if (v) View.GONE else View.VISIBLE
            }

            "ali" -> {
                // The view tag holds the open state, where null or false means closed. The first
                // click opens the form and stores true; a second click on the same link closes it
                // and stores false.
                val set = (submitBindAli.tag as? Boolean) == true
                realNameInput3.visibility = if (set) View.GONE else View.VISIBLE
                num183.visibility = if (set) View.GONE else View.VISIBLE
                aliText.visibility = if (set) View.GONE else View.VISIBLE
                phone.visibility = if (set) View.GONE else View.VISIBLE
                submitBindAli.visibility = if (set) View.GONE else View.VISIBLE
                // Tags are not reset when another section opens. So after clicking ali and then
                // stash, a click on ali finds true, leaves the form hidden and stores false; the
                // next click opens it.
                submitBindAli.tag = !set
            }

            "face" -> {
                // Same tag toggle for the face form, covering submitBindFace and editAvatar.
                val set = (submitBindFace.tag as? Boolean) == true
                submitBindFace.visibility = if (set) View.GONE else View.VISIBLE
                editAvatar.visibility = if (set) View.GONE else View.VISIBLE
                submitBindFace.tag = !set
            }

            "stash" -> {
                // Same toggle for the bank form, including the lookup link and the bank name
                // field.
                val set = (submitBindStash.tag as? Boolean) == true
                realNameInput2.visibility = if (set) View.GONE else View.VISIBLE
                num182.visibility = if (set) View.GONE else View.VISIBLE
                num32.visibility = if (set) View.GONE else View.VISIBLE
                num32Ref.visibility = if (set) View.GONE else View.VISIBLE
                queryCardRef.visibility = if (set) View.GONE else View.VISIBLE
                submitBindStash.visibility = if (set) View.GONE else View.VISIBLE
                submitBindStash.tag = !set
            }
        }
    }

    /**
     * Called only from the userFaceStickyEvent observer in this class.
     */
    private fun requestBindFace() {
        // userFace is read once into a local, so the null check and the bind use the same value.
        val image = userFace
        if (image == null) {
            tip("未获取到人脸数据")
            return
        }
        // The flag is set only after the null check, so a missing image shows a prompt without
        // locking the face buttons.
        loadingFace.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            bindFace(image, this@AtvAuth)
        }
    }
}
