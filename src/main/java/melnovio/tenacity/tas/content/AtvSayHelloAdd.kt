/*
 * Screen for composing a greeting message from required text, an optional voice clip and either a
 * picture or a video. Text and voice come back from popups through shared LiveData, which this
 * activity observes and resets to null once it has used the value. Picked media comes through a
 * content picker, and ossTask, set just before launch, decides how the result is kept. Submitting
 * uploads each local file, encodes it as a string, and sends everything to sayHelloAdd; on success
 * it signals PopSayHello.refreshEvent and closes.
 */
package melnovio.tenacity.tas.content

import android.os.Bundle
import android.view.View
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
import core.SuperActivity
import core.displayViewer
import core.displayViewerByLocalMediaMessage
import core.getAppCtx
import core.getFileFromUri
import core.getImageDetails
import core.getVideoDetails
import core.setupClickListener
import core.tip
import core.uploadFileToOSS
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AtvSayHelloAdd : SuperActivity() {

    private var voiceDuration: Int? = null
    private var voiceFile: File? = null
    /**
     * Set by the image or video button right before the picker launches, then read by cacheMedia
     * to decide where the returned path goes.
     */
    private var ossTask: String? = null
    /**
     * cacheMedia clears the other path in each branch, so at most one of these two holds a value.
     */
    private var pictureFilePath: String? = null
    private var videoFilePath: String? = null
    /**
     * The only required part of the message; requestSubmit refuses to send while it is null or
     * empty.
     */
    private var content: String? = null

    private val topLayout by lazy { findViewById<TitleLayout>(R.id.topLayout) }
    private val submit by lazy { findViewById<View>(R.id.submit) }
    private val submitLoading by lazy { findViewById<View>(R.id.submitLoading) }
    private val setText by lazy { findViewById<View>(R.id.setText) }
    private val setVoice by lazy { findViewById<View>(R.id.setVoice) }
    private val setImage by lazy { findViewById<View>(R.id.setImage) }
    private val setVideo by lazy { findViewById<View>(R.id.setVideo) }
    private val text by lazy { findViewById<TextView>(R.id.text) }
    internal val voiceMessage by lazy { findViewById<SenderVoiceMessageView>(R.id.voiceMessage) }
    private val image by lazy { findViewById<ImageView>(R.id.image) }
    private val videoPlay by lazy { findViewById<ImageView>(R.id.videoPlay) }

    /**
     * True while a submit request is running; its observer shows the spinner, dims submit to half
     * alpha and disables it against double taps.
     */
    internal val loadingSubmit = MutableLiveData<Boolean>()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_say_hello_add)

        topLayout.loadingText.text = "添加打招呼消息"
        topLayout.enterLoading.visibility = View.GONE

        image.visibility = View.GONE
        videoPlay.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the text row's layout space reserved before any text is
        // set.
        text.visibility = View.INVISIBLE
        voiceMessage.visibility = View.GONE

        setupClickListener(setText) {
            PopText.take("sayHelloText", "打招呼文字内容")
                .display(supportFragmentManager)
        }

        setupClickListener(setVoice) {
            PopAudioRecord.take().display(supportFragmentManager)
        }

        setupClickListener(setImage) {
            ossTask = "picture"
            pickMediaLauncher.launch("image/*")
        }

        setupClickListener(setVideo) {
            ossTask = "video"
            pickMediaLauncher.launch("video/*")
        }

        // The picture is checked first, but since only one path can be set, this opens whichever
        // media is currently previewed.
        setupClickListener(image){
            val picturePath = pictureFilePath
            val videoPath = videoFilePath
            if (picturePath != null) {
                displayViewer(image,picturePath, false)
            }else if (videoPath != null){
                displayViewer(image,videoPath, true)
            }
        }

        setupClickListener(submit) {
            requestSubmit()
        }

        // Resetting the value to null after use means the null check skips that echo, and a stale
        // clip is not reapplied when the observer re-attaches.
        PopAudioRecord.outputAudio.observe(this) { value ->
            if (value != null) {
                voiceFile = value.first
                voiceDuration = value.second
                voiceMessage.bind(value.second)
                setupClickListener(voiceMessage){ _ ->
                    voiceMessage.playAudio(value.first.absolutePath)
                }
                voiceMessage.visibility = View.VISIBLE
                PopAudioRecord.outputAudio.value = null
            }
        }

        PopText.outputText.observe(this) { s ->
            if (s != null) {
                content = s.second
                text.text = s.second
                text.visibility = View.VISIBLE
                PopText.outputText.value = null
            }
        }

        loadingSubmit.observe(this) {
            submitLoading.visibility = if (it) View.VISIBLE else View.GONE
            submit.alpha = if (it) .5f else 1f
            submit.isEnabled = !it
        }
    }

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private val pickMediaLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val filePath = getFileFromUri(getAppCtx(), uri)?.absolutePath
        cacheMedia(filePath)
    }

    /**
     * A null path, for example from a cancelled pick, only shows a tip and leaves any existing
     * media untouched.
     */
    private fun cacheMedia(filePath: String?) {
        if (filePath == null) {
            tip("未选择媒体文件")
            return
        }
        // If ossTask holds neither value, the path is silently dropped.
        if (ossTask == "picture") {
            pictureFilePath = filePath
            videoFilePath = null
            displayViewerByLocalMediaMessage(image, filePath, false)
            image.visibility = View.VISIBLE
            videoPlay.visibility = View.GONE
        } else if (ossTask == "video") {
            pictureFilePath = null
            videoFilePath = filePath
            displayViewerByLocalMediaMessage(image, filePath, true)
            image.visibility = View.VISIBLE
            videoPlay.visibility = View.VISIBLE
        }
    }

    private fun requestSubmit() {
        val text = content
        // Validation happens before loadingSubmit is set, so a rejected submit never dims the
        // button.
        if (text.isNullOrEmpty()) {
            tip("请为打招呼消息添加文字内容")
            return
        }

        loadingSubmit.value = true

        // Uploads run one after another off the main thread; missing media becomes "". For
        // example, a 1080×1920 picture uploaded to U is sent as "U#1080#1920".
        lifecycleScope.launch(Dispatchers.IO) {

            // Uploaded media is sent as "url#width#height" (voice: "url#duration")
            val picture = pictureFilePath?.let { path ->
                val url = uploadFileToOSS(File(path), true)
                val (width, height) = getImageDetails(path)
                "${url}#${width}#${height}"
            } ?: ""

            val voice = voiceFile?.let { file->
                val url = uploadFileToOSS(file, false)
                // Falls back to 1 when no duration was recorded with the clip.
                val duration = voiceDuration ?: 1
                "${url}#$duration"
            } ?: ""

            val video= videoFilePath?.let { path ->
                val url = uploadFileToOSS(File(path), false)
                val (width, height) = getVideoDetails(path)
                "${url}#${width}#${height}"
            } ?: ""

            processRequest { api.sayHelloAdd(
                text,
                voice,
                picture,
                video
            ) }
                .onSuccess {
                    // LiveData.value may only be set on the main thread, so the UI updates switch
                    // dispatcher first.
                    withContext(Dispatchers.Main){
                        loadingSubmit.value = false
                        // A fresh Any() each time counts as a new value, so observers are notified
                        // even on repeated adds.
                        PopSayHello.refreshEvent.value = Any()
                        finish()
                    }
                }
                .onFailure {
                    // On failure only the loading state is cleared; all picked content stays in
                    // place so the user can submit again.
                    withContext(Dispatchers.Main){
                        loadingSubmit.value = false
                    }
                }
        }

    }



}
