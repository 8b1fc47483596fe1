/*
 * Runs a screen for reporting a user. It shows the target's avatar and name from intent extras,
 * offers six single-choice report categories, takes a reason of at most 100 characters and accepts
 * up to four local images. localPictures is the shared state behind the picture slots: picker
 * results, delete taps and slot taps all read or change it on the main thread, and
 * updateCurrentImage must run after each change so the four slots match the list. On submit,
 * requestReport checks the input and uploads each picture on the IO dispatcher. It then calls
 * api.report and returns to the main thread to clear loadingSubmit, which drives the submit button
 * and spinner.
 */
package melnovio.tenacity.tas.content

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.AppTheme
import core.closeKeyboard
import core.displayViewer
import core.getAppCtx
import core.getCircleCrop
import core.getColorInt
import core.getDp
import core.getFileFromUri
import core.getScreenWidth
import core.asyncLoad
import core.setupClickListener
import core.tip
import core.uploadFileToOSS
import core.getImageDetails
import core.SuperActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AtvReport : SuperActivity() {

    private val topLayout by lazy { findViewById<TitleLayout>(R.id.topLayout) }
    /**
     * Falls back to 0 when the extra is absent and is passed unchanged to api.report.
     */
    private val reportId by lazy { intent.getIntExtra("reportId", 0) }
    private val userName by lazy { intent.getStringExtra("userName") }
    private val avatar by lazy { intent.getStringExtra("avatar") }
    /**
     * Falls back to 2 when absent and is sent as the first argument of api.report.
     */
    private val reportSource by lazy { intent.getIntExtra("reportSource", 2) }
    private val reason by lazy { findViewById<EditText>(R.id.reason) }
    private val limit by lazy { findViewById<TextView>(R.id.limit) }
    private val avatarView by lazy { findViewById<ImageView>(R.id.avatar) }
    private val nameView by lazy { findViewById<TextView>(R.id.name) }
    /**
     * Each label is shown to the user, stored as its checkbox's tag for matching, and sent as the
     * report type.
     */
    private val typeTexts by lazy {
        arrayOf("涉政/诋毁", "广告/推销", "低俗/色情", "欺骗", "盗图/侵权", "其它原因")
    }
    /**
     * These three arrays are index-aligned with typeTexts, so the id order here must follow the
     * label order.
     */
    private val typeViews by lazy {
        arrayOf(
            findViewById<View>(R.id.type1), findViewById<View>(R.id.type2),
            findViewById<View>(R.id.type3), findViewById<View>(R.id.type4),
            findViewById<View>(R.id.type5), findViewById<View>(R.id.type6)
        )
    }
    private val typeImageViews by lazy {
        arrayOf(
            findViewById<ImageView>(R.id.type1Image), findViewById<ImageView>(R.id.type2Image),
            findViewById<ImageView>(R.id.type3Image), findViewById<ImageView>(R.id.type4Image),
            findViewById<ImageView>(R.id.type5Image), findViewById<ImageView>(R.id.type6Image)
        )
    }
    private val typeTextViews by lazy {
        arrayOf(
            findViewById<TextView>(R.id.type1Text), findViewById<TextView>(R.id.type2Text),
            findViewById<TextView>(R.id.type3Text), findViewById<TextView>(R.id.type4Text),
            findViewById<TextView>(R.id.type5Text), findViewById<TextView>(R.id.type6Text)
        )
    }
    /**
     * The picture arrays are index-aligned four-slot groups, and slot i shows localPictures[i].
     */
    private val pictureViews by lazy {
        arrayOf(
            findViewById<ImageView>(R.id.p1), findViewById<ImageView>(R.id.p2),
            findViewById<ImageView>(R.id.p3), findViewById<ImageView>(R.id.p4)
        )
    }
    private val pictureAddViews by lazy {
        arrayOf(
            findViewById<ImageView>(R.id.p1Add), findViewById<ImageView>(R.id.p2Add),
            findViewById<ImageView>(R.id.p3Add), findViewById<ImageView>(R.id.p4Add)
        )
    }
    private val pictureDeleteViews by lazy {
        arrayOf(
            findViewById<TextView>(R.id.p1Delete), findViewById<TextView>(R.id.p2Delete),
            findViewById<TextView>(R.id.p3Delete), findViewById<TextView>(R.id.p4Delete)
        )
    }
    private val submit by lazy { findViewById<View>(R.id.submit) }
    private val submitLoading by lazy { findViewById<View>(R.id.submitLoading) }
    /**
     * Stays null until a category is tapped, and requestReport refuses to submit while it is null.
     */
    private var currReportType: String? = null
    /**
     * Registered as a field initializer so the launcher exists before the activity starts. If
     * getFileFromUri gives null, cacheMedia receives null and shows a tip.
     */
    private val pickMediaLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        cacheMedia(getFileFromUri(getAppCtx(), uri)?.absolutePath)
    }
    /**
     * True from the start of a submit until the request succeeds or fails.
     */
    private val loadingSubmit = MutableLiveData<Boolean>()
    /**
     * Absolute file paths in the order they were added, and a path's position is its slot index.
     */
    private val localPictures = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_report)
        topLayout.loadingText.setText("举报")
        // Returning false closes the keyboard without consuming the touch, so normal touch
        // handling still runs.
        findViewById<View>(R.id.root).setOnTouchListener { _, _ ->
            closeKeyboard()
            false
        }

        avatarView.asyncLoad(avatar, getDp(60), getDp(60), getCircleCrop())
        nameView.text = userName
        // Matches the denominator of the counter below, so a typed reason is capped at 100
        // characters.
        reason.filters = arrayOf(InputFilter.LengthFilter(100))
        reason.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // For example, 37 characters shows "37/100".
                limit.text = "${s?.length ?: 0}/${100}"
            }
        })
        for ((i, v) in typeTexts.withIndex()) {
            typeViews[i].setupClickListener {
                currReportType = v
                // Every checkbox is compared with the new selection, so only the tapped category
                // shows as selected. These tags are set below, before any tap can happen.
                typeImageViews.forEach { v ->
                    v.setImageResource(
                        if (v.tag.toString() == currReportType) R.mipmap.checkbox_selected else R.mipmap.checkbox_normal
                    )
                }
            }
            typeImageViews[i].tag = v
            typeTextViews[i].text = v
        }
        for (v in pictureDeleteViews) {
            // The tag is the path that updateCurrentImage stored for this slot, and it is empty
            // when the slot holds no picture. remove drops the first equal entry, so a duplicated
            // path loses its earliest copy.
            v.setupClickListener {
                val path = v.tag.toString()
                if (path.isNotEmpty()) {
                    localPictures.remove(path)
                    updateCurrentImage()
                }
            }
        }
        pictureViews.forEachIndexed { index, imageView ->
            imageView.setupClickListener {
                // The slot whose index equals the current count is the add slot. With two
                // pictures, slot 2 opens the picker and slots 0 and 1 open the viewer. Slots past
                // it are invisible and get no taps.
                if (localPictures.size == index) {
                    pickMediaLauncher.launch("image/*")
                } else {
                    displayViewer(imageView, localPictures[index], false)
                }
            }
        }
        submit.setupClickListener {
            requestReport()
        }
        // Disabling the button while loading stops a second submit until the running request ends.
        loadingSubmit.observe(this) { loading ->
            submit.isEnabled = !loading
            submit.alpha = if (loading) 0.5f else 1f
            submitLoading.visibility = if (loading) View.VISIBLE else View.GONE
        }

        // With an empty list, this makes slot 0 the add slot and hides slots 1 to 3.
        updateCurrentImage()

        val typeTitle = findViewById<TextView>(R.id.typeTitle)
        val typeUser = findViewById<TextView>(R.id.typeUser)
        val reasonTitle = findViewById<TextView>(R.id.reasonTitle)
        val pictureTitle = findViewById<TextView>(R.id.pictureTitle)
        // Re-colors every themed view each time the light flag changes, including the first value
        // delivered.
        AppTheme.light.observe(this) { light ->
            nameView.setTextColor(if (light) getColorInt("#101418") else getColorInt("#E9E9E9"))
            typeUser.setTextColor(if (light) getColorInt("#566470") else getColorInt("#797979"))
            typeTitle.setTextColor(if (light) getColorInt("#566470") else getColorInt("#797979"))
            typeViews.forEach {
                it.setBackgroundColor(
                    if (light) getColorInt("#f5f5f5") else getColorInt(
                        "#151515"
                    )
                )
            }
            typeTextViews.forEach { it.setTextColor(if (light) getColorInt("#101418") else getColorInt("#E9E9E9")) }
            typeImageViews.forEach {
                it.imageTintList =
                    ColorStateList.valueOf(if (light) getColorInt("#101418") else getColorInt("#E9E9E9"))
            }

            reasonTitle.setTextColor(if (light) getColorInt("#566470") else getColorInt("#797979"))
            limit.setTextColor(if (light) getColorInt("#566470") else getColorInt("#797979"))
            reason.setBackgroundColor(if (light) getColorInt("#f5f5f5") else getColorInt("#151515"))
            reason.setTextColor(if (light) getColorInt("#101418") else getColorInt("#E9E9E9"))
            reason.setHintTextColor(if (light) getColorInt("#566470") else getColorInt("#797979"))

            pictureTitle.setTextColor(if (light) getColorInt("#566470") else getColorInt("#797979"))
            pictureViews.forEach {
                it.setBackgroundColor(
                    if (light) getColorInt("#f5f5f5") else getColorInt(
                        "#151515"
                    )
                )
            }
            pictureAddViews.forEach {
                it.imageTintList = ColorStateList.valueOf(if (light) getColorInt("#566470") else getColorInt("#FFFFFF"))
            }
        }
    }

    private fun requestReport() {
        // The input is checked in order: category first, then the reason. Each failed check shows
        // a tip and stops.
        val reportType = currReportType
        if (reportType.isNullOrEmpty()) {
            tip("请选择举报类型")
            return
        }

        // The reason is trimmed, so one made only of whitespace counts as empty.
        val userInputReason = reason.text.toString().trim()
        if (userInputReason.isEmpty()) {
            tip("请输入举报原因")
            return
        }

        // Set before the coroutine starts so the button is disabled at once.
        loadingSubmit.value = true
        // A copy taken on the main thread, so taps that add or delete pictures meanwhile do not
        // change the list the upload loop walks.
        val pictures = localPictures.toList()
        lifecycleScope.launch(Dispatchers.IO) {

            // Each entry is "uploadedUrl#width#height"
            val uploadedPictures = mutableListOf<String>()
            for (path in pictures) {
                // Pictures are uploaded one at a time in list order, so the URLs keep the order
                // the user added them.
                val uploadResult = uploadFileToOSS(File(path), true)
                val imageDetails = getImageDetails(path)
                uploadedPictures.add("${uploadResult}#${imageDetails.first}#${imageDetails.second}")
            }
            // No pictures sends an empty string. Two pictures send something like
            // "url1#w#h,url2#w#h".
            val joinedPictureUrls = if (uploadedPictures.isEmpty()) "" else uploadedPictures.joinToString(",")
            val result = processRequest { api.report(reportSource, reportId, reportType, userInputReason, joinedPictureUrls) }
            // Only success shows the confirmation and closes the screen. onFailure is chained on
            // the result of onSuccess.
            val successResult = result.onSuccess {
                withContext(Dispatchers.Main) {
                    tip("举报信息已上报.请耐心等待人工处理")
                    loadingSubmit.value = false
                    finish()
                }
            }
            successResult.onFailure {
                withContext(Dispatchers.Main) {
                    // On failure only the loading state is reset, so the screen stays open with
                    // its input and the user can resubmit.
                    loadingSubmit.value = false
                }
            }
        }
    }

    /**
     * Rebuilds all four slots from localPictures. With two pictures, slots 0 and 1 show images
     * with delete buttons, slot 2 becomes the add slot and slot 3 is hidden.
     */
    private fun updateCurrentImage() {

        pictureViews.forEachIndexed { index, imageView ->
            if (localPictures.size == index) {
                imageView.tag = ""
                imageView.visibility = View.VISIBLE
                // Clears any image left from a picture that was deleted from this slot.
                imageView.setImageResource(android.R.color.transparent)
                pictureAddViews[index].visibility = View.VISIBLE
                pictureDeleteViews[index].visibility = View.GONE
                pictureDeleteViews[index].tag = ""
            } else if (localPictures.size < index) {
                // Invisible rather than gone, so the slot still takes up its place in the layout.
                imageView.tag = ""
                imageView.visibility = View.INVISIBLE
                pictureAddViews[index].visibility = View.GONE
                pictureDeleteViews[index].visibility = View.GONE
                pictureDeleteViews[index].tag = ""
            } else {
                imageView.visibility = View.VISIBLE
                pictureAddViews[index].visibility = View.GONE
                val path = localPictures[index]
                imageView.tag = path
                // Loaded at a quarter of the screen width on each side, the size of one of the
                // four slots.
                imageView.asyncLoad(path, getScreenWidth() / 4, getScreenWidth() / 4, null, true)
                pictureDeleteViews[index].visibility = View.VISIBLE
                pictureDeleteViews[index].tag = path
            }
        }
    }

    /**
     * Has no count check of its own. Four is the limit because the picker can only be opened from
     * an add slot, and none exists once all four slots are full.
     */
    private fun cacheMedia(fileUrl: String?) {
        if (fileUrl == null) {
            tip("未选择媒体文件")
            return
        }

        localPictures.add(fileUrl)
        updateCurrentImage()
    }
}
