/*
 * Shows the current user's own pictures or videos in a bottom sheet with a two-column staggered
 * grid, and lets them upload new items and, in edit mode, delete existing ones. The "video" and
 * "editMode" arguments set by take() choose the media kind and the starting mode, and
 * onViewCreated copies the mode into usingEditMode, attaches the matching adapter and starts the
 * first fetch. Fetched lists reach the adapters through the selfPictures and selfVideos LiveData,
 * while deletes and uploads run on the IO dispatcher and then refresh the adapter or re-fetch on
 * Main. Every request sets the shared loading LiveData around its work, which toggles the progress
 * view. In edit mode each adapter adds a placeholder item with no url, and that item renders as an
 * add button which opens the system content picker.
 */
package melnovio.tenacity.tas.content.user

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.UserPictureInfo
import melnovio.tenacity.tas.model.UserVideoInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import core.drawable
import core.AppTheme
import core.asyncLoad
import core.getAppCtx
import core.getAppScope
import core.getColorInt
import core.getDp
import core.getFileFromUri
import core.getLifecycleOwner
import core.getScreenHeight
import core.getScreenWidth
import core.getSystemWindowInsetsTop
import core.setupClickListener
import core.tip
import core.uploadFileToOSS
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PopUserMedia : BottomSheetDialogFragment() {

    /**
     * Current mode. It starts from the editMode argument in onViewCreated and flips with the edit
     * button, and the holders and adapters read it on every bind and submit.
     */
    internal var usingEditMode = false

    /**
     * Nothing is shown when the manager is null or has already saved its state, because committing
     * the show transaction after the state is saved would throw IllegalStateException.
     */
    fun display(fm: FragmentManager?) {
        fm?.takeIf { !it.isStateSaved }?.let {
            show(it, PopUserMedia::class.java.simpleName)
        }
    }

    /**
     * Nearly full screen height: it leaves 10dp and the top system inset free. The window height
     * and the sheet's peek height both use it, so the two agree.
     */
    private val peekHeight get() = getScreenHeight() - getDp(10) - getSystemWindowInsetsTop()

    /**
     * Both flags fall back to false when the fragment was created without arguments.
     */
    private val editMode get() = arguments?.getBoolean("editMode") ?: false

    internal val video get() = (arguments?.getBoolean("video") ?: false)

    /**
     * Makes the window full screen width and peekHeight tall, pinned to the bottom with no decor
     * padding, and lets a touch outside cancel the sheet.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setLayout(getScreenWidth(), peekHeight)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setWindowAnimations(R.style.Dialog_BottomRising)
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before onCreateDialog builds the dialog, or it has no
        // effect.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)
    }

    /**
     * The sheet's parent frame only exists once the dialog is started, so the peek height is
     * applied here so that the sheet opens fully expanded.
     */
    override fun onStart() {
        super.onStart()
        (view?.parent as FrameLayout?)?.let { frame ->
            BottomSheetBehavior.from(frame)
        }?.peekHeight = peekHeight
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.pop_user_media, container, false)
    }

    /**
     * An inner class, so binding can read video, usingEditMode and pickMediaLauncher and call the
     * delete requests. One holder type serves both adapters.
     */
    inner class UserMediaViewHolder(parent: ViewGroup, rootView: View = LayoutInflater.from(parent.context).inflate(R.layout.user_media_view_holder, parent, false)) :
        RecyclerView.ViewHolder(rootView) {
        internal val p1: ImageView = rootView.findViewById(R.id.p1)
        private val p1Status: View = rootView.findViewById(R.id.p1Status)
        private val p1Delete: TextView = rootView.findViewById(R.id.p1Delete)
        internal val add: ImageView = rootView.findViewById(R.id.add)

        init {
            // Recolors the cell every time AppTheme.light changes, for as long as the owner
            // returned for this view is alive, so open cells follow theme switches.
            rootView.getLifecycleOwner().let {
                AppTheme.light.observe(it) { light ->
                    if (light) {
                        itemView.setBackgroundResource(R.drawable.z_fafafa_6)
                        p1.setBackgroundColor(getColorInt("#ffffff"))
                        p1Status.backgroundTintList = ColorStateList.valueOf(getColorInt("#ffffff"))
                        p1Delete.backgroundTintList = ColorStateList.valueOf(getColorInt("#ffffff"))
                        p1Delete.setTextColor(getColorInt("#515151"))
                        add.imageTintList = ColorStateList.valueOf(getColorInt("#ffffff"))
                    } else {
                        itemView.setBackgroundResource(R.drawable.z_484848_6)
                        p1.setBackgroundColor(getColorInt("#38383A"))
                        p1Status.backgroundTintList = ColorStateList.valueOf(getColorInt("#38383A"))
                        p1Delete.backgroundTintList = ColorStateList.valueOf(getColorInt("#38383A"))
                        p1Delete.setTextColor(getColorInt("#ffffff"))
                        add.imageTintList = ColorStateList.valueOf(getColorInt("#151515"))
                    }
                }
            }
        }

        /**
         * Only one of the two arguments is used, chosen by the fragment's video flag. The url,
         * status, id and size are read from that one, and the other is ignored.
         */
        fun bind(picture: UserPictureInfo?, videoInfo: UserVideoInfo?) {
            val videoUrl = if (video) videoInfo?.videoUrl else picture?.headImageUrl
            val videoStatus = if (video) videoInfo?.videoStatus else picture?.status
            val id = if (video) videoInfo?.id else picture?.imageId
            val width = if (video) videoInfo?.videoWidth else picture?.width
            val height = if (video) videoInfo?.videoHeight else picture?.height
            // The placeholder item (no url) shows the add button
            add.isVisible = videoUrl.isNullOrEmpty()
            add.setupClickListener {
                pickMediaLauncher.launch(if (video) "video/mp4" else "image/*")
            }
            // Status 0 is under review: the badge shows and a tap cannot select the item.
            p1Status.isVisible = videoStatus == 0
            // Missing or zero sides become 1 so the ratio is always valid. For example, 720×1280
            // gives "H,720:1280" and a null height gives "H,720:1".
            p1.updateLayoutParams<ConstraintLayout.LayoutParams> {
                this.dimensionRatio = "H,${max(width ?: 1, 1)}:${max(height ?: 1, 1)}"
            }
            if (videoUrl.isNullOrEmpty()) {
                // A recycled cell could still show an earlier image, so the placeholder clears it.
                p1.setImageResource(android.R.color.transparent)
            } else {
                // Unknown sizes are passed to asyncLoad as 0.
                p1.asyncLoad(videoUrl, width ?: 0, height ?: 0, null, video)
            }
            p1.setupClickListener {
                if (videoUrl.isNullOrEmpty()) {
                    pickMediaLauncher.launch(if (video) "video/mp4" else "image/*")
                    return@setupClickListener
                }
                MediaItemClick(this@PopUserMedia, this, videoUrl, videoStatus, videoInfo, picture)(it)
            }
            // Delete is offered only for real items and only while editing. A null id makes either
            // request return early without doing anything.
            p1Delete.isVisible = usingEditMode && !videoUrl.isNullOrEmpty()
            p1Delete.setupClickListener {
                if (video) {
                    requestSelfVideoDelete(id)
                } else {
                    requestSelfPictureDelete(id)
                }
            }
        }
    }

    /**
     * Keeps the picture rows in display order. The placeholder, if present, is always last.
     */
    inner class UserPictureAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val pictureDataList = mutableListOf<UserPictureInfo>()
        /**
         * Found by equality in submitData and switchEditMode, so one instance can be removed and
         * added again without duplicating it.
         */
        private val edit = UserPictureInfo(null, 0, 0, 0, 1)
        fun submitData(data: List<UserPictureInfo>) {
            pictureDataList.clear()
            // a list taken back from this adapter (after a delete) still holds the placeholder
            pictureDataList.addAll(data - edit)
            // The limit is checked against the incoming size. For example, 12 pictures in edit
            // mode give 13 cells, and 30 pictures give no add cell.
            if (data.size < 30 && usingEditMode) {
                pictureDataList.add(edit)
            }
            notifyDataSetChanged()
        }

        /**
         * Relies on usingEditMode having been flipped already. It moves the placeholder to the end
         * or removes it, without checking the 30-item limit.
         */
        fun switchEditMode() {
            pictureDataList.remove(edit)
            if (usingEditMode) {
                pictureDataList.add(edit)
            }
            notifyDataSetChanged()
        }

        override fun getItemCount() = pictureDataList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = UserMediaViewHolder(parent)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as? UserMediaViewHolder?)?.bind(pictureDataList[position], null)
        }
    }

    /**
     * Same placeholder rules as the picture adapter, with a limit of 10 videos.
     */
    inner class UserVideoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val videoDataList = mutableListOf<UserVideoInfo>()
        private val edit = UserVideoInfo(0, 1, null, 0, 0)
        fun submitData(data: List<UserVideoInfo>) {
            videoDataList.clear()
            videoDataList.addAll(data - edit)
            if (data.size < 10 && usingEditMode) {
                videoDataList.add(edit)
            }
            notifyDataSetChanged()
        }

        fun switchEditMode() {
            videoDataList.remove(edit)
            if (usingEditMode) {
                videoDataList.add(edit)
            }
            notifyDataSetChanged()
        }

        override fun getItemCount() = videoDataList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = UserMediaViewHolder(parent)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as? UserMediaViewHolder?)?.bind(null, videoDataList[position])
        }
    }

    /**
     * Created lazily, but both can be touched: the observers for both LiveData are registered
     * whatever the media kind.
     */
    internal val pictureAdapter by lazy { UserPictureAdapter() }
    internal val videoAdapter by lazy { UserVideoAdapter() }

    /**
     * Registered as a property initializer, so it exists before the fragment is created, which
     * launcher registration requires. A picked file that cannot be resolved leaves a null path,
     * and uploadMedia turns that into a tip.
     */
    internal val pickMediaLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val file = getFileFromUri(getAppCtx(), uri)
        uploadMedia(file?.absolutePath)
    }

    /**
     * Each request sets this true before it starts and false on Main in every outcome.
     */
    internal val loading = MutableLiveData<Boolean>()
    /**
     * A null list is shown as an empty grid by the observer.
     */
    internal val selfPictures = MutableLiveData<List<UserPictureInfo>?>()
    internal val selfVideos = MutableLiveData<List<UserVideoInfo>?>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val close = view.findViewById<ImageView>(R.id.close)
        close.setupClickListener {
            this.dismissAllowingStateLoss()
        }
        // Has to run before the first submitData so that the placeholder matches the argument.
        usingEditMode = editMode
        val text = view.findViewById<TextView>(R.id.loadingText)
        text.text = if (video) "短视频" else "照片"
        val edit = view.findViewById<TextView>(R.id.edit)
        edit.text = if (usingEditMode) "编辑完成" else "开始编辑"
        edit.setupClickListener {
            // Flipped before switchEditMode, which reads the new value.
            usingEditMode = !usingEditMode
            edit.text = if (usingEditMode) "编辑完成" else "开始编辑"
            if (video) videoAdapter.switchEditMode() else pictureAdapter.switchEditMode()
        }

        val mediaLayout = view.findViewById<RecyclerView>(R.id.mediaLayout)
        val layoutParams = mediaLayout.layoutParams
        // Fixed at 80% of screen height. For example, a 2400px screen gives a 1920px grid.
        layoutParams.height = (getScreenHeight().toFloat() * 0.8F).toInt()
        mediaLayout.layoutParams = layoutParams
        mediaLayout.itemAnimator = null
        // A staggered layout lets each cell keep the aspect ratio set in bind.
        mediaLayout.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        mediaLayout.adapter = if (video) videoAdapter else pictureAdapter
        val enterLoading = view.findViewById<View>(R.id.enterLoading)
        selfPictures.observe(viewLifecycleOwner) { pictures ->
            pictureAdapter.submitData(pictures ?: listOf())
        }
        selfVideos.observe(viewLifecycleOwner) { videos ->
            videoAdapter.submitData(videos ?: listOf())
        }
        loading.observe(viewLifecycleOwner) { isLoading ->
            enterLoading?.isVisible = isLoading
        }
        if (video) {
            requestSelfVideos()
        } else {
            requestSelfPictures()
        }
        // Colors here are read once from the current theme, unlike the holders, which observe
        // changes.
        view.setBackgroundResource(if (AppTheme.appThemeLight) R.drawable.z_ffffff_10_top else R.drawable.z_151515_10_top)
        text?.setTextColor(if (AppTheme.appThemeLight) getColorInt("#101418") else getColorInt("#E9E9E9"))
        close.imageTintList = ColorStateList.valueOf(if (AppTheme.appThemeLight) getColorInt("#101418") else getColorInt("#E9E9E9"))
    }

    /**
     * Sends the ids of every other entry still in the adapter's list, joined with the default ", "
     * separator, together with the deleted id. For example, remaining ids 5 and 9 give "5, 9".
     */
    internal fun requestSelfPictureDelete(imageId: Int?) {
        imageId ?: return
        val pictures = pictureAdapter.pictureDataList
        // Ids of the pictures that remain after the deletion
        val after = pictures.filter { it.imageId != imageId }.joinToString { it.imageId.toString() }
        loading.value = true
        // Runs in lifecycleScope, so dismissing the sheet cancels the request. The result is
        // handled on Main.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = processRequest {
                api.userPicturesAdjustment(after, imageId.toString())
            }
            withContext(Dispatchers.Main) {
                this@PopUserMedia.loading.value = false
                result.onSuccess {
                    tip("删除成功")
                    // Filters the list captured before the call. submitData then strips and
                    // re-adds the placeholder according to the current mode.
                    pictureAdapter.submitData(pictures.filter { it.imageId != imageId })
                }
                result.onFailure {
                    tip("删除失败错误码：${it.code}")
                }
            }
        }
    }

    /**
     * Runs in the app-wide scope, so the fetch finishes even after the sheet closes and posts its
     * list through selfPictures.
     */
    internal fun requestSelfPictures() {
        loading.value = true
        getAppScope().launch(Dispatchers.IO) {
            processRequest {
                fetchSelfPictures()
            }.onSuccess {
                withContext(Dispatchers.Main) {
                    loading.value = false
                    // A successful response with no list is reported as a failure.
                    it?.let(selfPictures::setValue) ?: tip("获取个人图片失败")
                }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    loading.value = false
                    tip("获取个人图片失败错误码${it.code}")
                }
            }
        }
    }

    /**
     * Unlike pictures, a video delete sends only the one id. The local list is then filtered the
     * same way.
     */
    internal fun requestSelfVideoDelete(videoId: Int?) {
        videoId ?: return
        loading.value = true
        val videos = videoAdapter.videoDataList
        lifecycleScope.launch(Dispatchers.IO) {
            val result = processRequest {
                deleteSelfVideo(videoId)
            }
            withContext(Dispatchers.Main) {
                this@PopUserMedia.loading.value = false
                result.onSuccess {
                    tip("删除成功")
                    videoAdapter.submitData(videos.filter { it.id != videoId })
                }
                result.onFailure {
                    tip("删除失败错误码：${it.code}")
                }
            }
        }
    }

    internal fun requestSelfVideos() {
        loading.value = true
        getAppScope().launch(Dispatchers.IO) {
            processRequest {
                FetchSelfVideosRequest()()
            }.onSuccess {
                withContext(Dispatchers.Main) {
                    loading.value = false
                    // The value is set as is. The observer turns a null list into an empty grid.
                    it.let(selfVideos::setValue)
                }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    loading.value = false
                    tip("获取个人视频失败错误码${it.code}")
                }
            }
        }
    }

    /**
     * Uploads the picked file first. An empty or null url stops here with a tip, and a usable url
     * is then registered through the picture or video request. On success the whole list is
     * fetched again so that the new item appears, rather than being inserted locally.
     */
    private fun uploadMedia(path: String?) {
        if (path == null) {
            tip("未选择媒体文件")
            return
        }
        loading.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            val url = uploadFileToOSS(File(path), !video)
            if (url.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    tip("上传失败")
                    loading.value = false
                }
                return@launch
            }
            if (!video) {
                processRequest {
                    insertUserPicture(path, url)
                }.onSuccess {
                    withContext(Dispatchers.Main) {
                        loading.value = false
                        tip("上传成功，提交审计后可见")
                        requestSelfPictures()
                    }
                }.onFailure {
                    withContext(Dispatchers.Main) {
                        loading.value = false
                        tip("上传失败错误码${it.code}")
                    }
                }
            } else {
                processRequest {
                    UploadVideoRequest(path, url)()
                }.onSuccess {
                    withContext(Dispatchers.Main) {
                        loading.value = false
                        tip("上传成功，提交审计后可见")
                        requestSelfVideos()
                    }
                }.onFailure {
                    withContext(Dispatchers.Main) {
                        loading.value = false
                        tip("上传失败错误码${it.code}")
                    }
                }
            }
        }
    }

    companion object {

        /**
         * The flags go into the arguments so they are restored with the fragment after recreation.
         */
        fun take(video: Boolean, editMode: Boolean): PopUserMedia = PopUserMedia().apply {
            arguments = Bundle().apply {
                putBoolean("video", video)
                putBoolean("editMode", editMode)
            }
        }

        /**
         * Held in the companion, so they are shared across all instances. As LiveData, a new
         * observer receives the last value straight away.
         */
        val pictureSelectedEvent = MutableLiveData<UserPictureInfo>()
        val videoSelectedEvent = MutableLiveData<UserVideoInfo>()
    }
}
