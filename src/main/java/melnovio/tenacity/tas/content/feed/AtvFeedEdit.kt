/*
 * Lets the user compose a feed post from text plus either one video or a set of pictures, then
 * uploads the media to object storage and calls the feed-create API. Both media buttons share one
 * GetContent launcher: each sets ossTask before launching, and cacheMedia uses that value to
 * decide where the picked path goes. Submitting sets loadingSubmit, whose observer locks the
 * button. The uploads and the request then run on the IO dispatcher, and the UI is updated back on
 * Main.
 */
package melnovio.tenacity.tas.content.feed

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.content.TitleLayout
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.AppTheme
import core.SuperActivity
import core.appCtx
import core.asyncLoad
import core.circleCrop
import core.closeKeyboard
import core.displayViewer
import core.extractFirstFrameToCache
import core.getColorInt
import core.getDp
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

class AtvFeedEdit : SuperActivity() {

    /**
     * The picked content is turned into a local file path; a null path reaches cacheMedia, which
     * shows a tip instead.
     */
    private val pickMediaLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        cacheMedia(getFileFromUri(appCtx, uri)?.absolutePath)
    }

    /**
     * Tells cacheMedia which button opened the shared picker, so it must be set before launch; any
     * other value makes cacheMedia ignore the path.
     */
    private var ossTask: String? = null

    private val submit by lazy { findViewById<View>(R.id.submit) }
    private val submitLoading by lazy { findViewById<View>(R.id.submitLoading) }
    private val videoEdit by lazy { findViewById<ImageView>(R.id.videoEdit) }
    private val video by lazy { findViewById<ImageView>(R.id.video) }
    private val videoDelete by lazy { findViewById<View>(R.id.videoDelete) }
    private val contentText by lazy { findViewById<EditText>(R.id.contentText) }
    private val editPicturesLayout by lazy { findViewById<FeedEditPicturesLayout>(R.id.editPicturesLayout) }
    private val topLayout by lazy { findViewById<TitleLayout>(R.id.topLayout) }

    /**
     * True hides nothing but shows the spinner, dims submit to half opacity and disables it; false
     * restores all three.
     */
    internal val loadingSubmit = MutableLiveData<Boolean>()

    /**
     * Non-null makes the post a video post, and then any picked pictures are not uploaded.
     */
    private var videoFilePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_feed_edit)
        topLayout.loadingText.setText("发布动态")
        // Returning false leaves the touch unconsumed, so child views still receive it after the
        // keyboard closes.
        findViewById<View>(R.id.root).setOnTouchListener { _, _ ->
            this@AtvFeedEdit.closeKeyboard()
            false
        }
        videoDelete.visibility = View.GONE

        editPicturesLayout.setAddListener {
            ossTask = "picture"
            pickMediaLauncher.launch("image/*")
        }

        videoEdit.setupClickListener {
            ossTask = "video"
            pickMediaLauncher.launch("video/*")
        }

        submit.setupClickListener {
            requestFeedCreate()
        }

        loadingSubmit.observe(this) {
            submitLoading.visibility = if (it) View.VISIBLE else View.GONE
            submit.alpha = if (it) 0.5f else 1f
            submit.isEnabled = !it
        }

        val mediaTip = findViewById<TextView>(R.id.mediaTip)
        val videoText = findViewById<TextView>(R.id.videoText)
        val pictureText = findViewById<TextView>(R.id.pictureText)
        // Recolours text, hints, the video icon tint and the video background on every theme
        // change; true selects dark text on light backgrounds.
        AppTheme.light.observe(this) {
            contentText.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            contentText.setHintTextColor(if (it) getColorInt("#566470") else getColorInt("#797979"))
            mediaTip.setHintTextColor(if (it) getColorInt("#566470") else getColorInt("#797979"))
            videoText.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            pictureText.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            videoEdit.imageTintList = ColorStateList.valueOf(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            video.setBackgroundColor(getColorInt(if (it) "#f5f5f5" else "#151515"))
        }
    }

    /**
     * Refuses to post without trimmed text and without either a video or at least one picture,
     * showing a tip and returning before any upload starts.
     */
    private fun requestFeedCreate() {
        val contentStr = contentText.text.toString().trim()

        if (contentStr.isEmpty()) {
            tip("你文字内容还没填呀")
            return
        }

        if (videoFilePath == null && editPicturesLayout.dataList.isEmpty()) {
            tip("你需要选择1个视频或至多3张图片作为媒体附件发布")
            return
        }

        // Set on the main thread before the coroutine starts, so the button is already disabled
        // and a second tap cannot start another upload.
        loadingSubmit.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            var videoUrl = ""
            // The stored video value is the upload URL followed by the two getVideoDetails values,
            // each after "#"; for example URL u with (720, 1280) becomes "u#720#1280".
            videoFilePath?.let {
                val videoOssUrl = uploadFileToOSS(File(it), false)
                val videoDetails = getVideoDetails(it)
                videoUrl = "${videoOssUrl}#${videoDetails.first}#${videoDetails.second}"
            }
            var videoCoverUrl: String? = null
            // The first frame is extracted to cache and uploaded with the flag set to true, unlike
            // the video file itself.
            videoFilePath?.let {
                videoCoverUrl = uploadFileToOSS(extractFirstFrameToCache(appCtx, it), true)
            }
            val pictureUrlList = arrayListOf<String>()
            // Pictures are uploaded only when there is no video URL, so a post with a chosen video
            // drops its pictures.
            if (videoUrl.isEmpty()) {
                editPicturesLayout.dataList.forEach {
                    val pictureOssUrl = uploadFileToOSS(File(it), true)
                    val imageDetails = getImageDetails(it)
                    pictureUrlList.add("${pictureOssUrl}#${imageDetails.first}#${imageDetails.second}")
                }
            }
            // 1: video, 0: pictures, 2: text only
            val type = if (videoFilePath != null) 1 else if (pictureUrlList.isNotEmpty()) 0 else 2
            // Two pictures give "p1#w#h,p2#w#h"; an empty list sends null rather than an empty
            // string.
            val joinedPictureUrls = if (pictureUrlList.isEmpty()) {
                null
            } else {
                pictureUrlList.joinToString(",")
            }
            val response = processRequest {
                api.feedCreate(type, contentStr, videoUrl, videoCoverUrl, joinedPictureUrls)
            }
            // UI work switches back to Main because this coroutine runs on IO; the editor closes
            // only on success.
            val successResponse = response.onSuccess {
                withContext(Dispatchers.Main) {
                    tip("发布成功.请耐心等待人工审核.")
                    loadingSubmit.value = false
                    finish()
                }
            }
            // On failure only the loading state is cleared, leaving the text and media in place
            // for a retry.
            successResponse.onFailure {
                withContext(Dispatchers.Main) {
                    loadingSubmit.value = false
                }
            }
        }
    }

    private fun cacheMedia(path: String?) {
        path ?: return tip("未选择媒体文件")
        when (ossTask) {
            "picture" -> {
                // Picking a picture clears the video path, so the post is sent as a picture post.
                videoFilePath = null
                editPicturesLayout.onMediaPicked(path)
            }

            "video" -> {
                videoFilePath = path
                // Shows a 100dp circle-cropped thumbnail and hides the add icon through alpha
                // rather than visibility.
                video.asyncLoad(path, getDp(100), getDp(100), transformation = circleCrop)
                videoEdit.alpha = 0f
                videoDelete.visibility = View.VISIBLE
                // The preview reads videoFilePath when clicked, so it always opens the latest
                // pick.
                video.setupClickListener {
                    displayViewer(video, videoFilePath, video = true)
                }
                // Deleting restores the empty state: no thumbnail, add icon visible, no video
                // path.
                videoDelete.setupClickListener {
                    videoDelete.visibility = View.GONE
                    video.setImageResource(android.R.color.transparent)
                    videoEdit.alpha = 1f
                    videoFilePath = null
                }
            }
        }
    }
}
