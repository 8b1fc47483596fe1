/*
 * Shows a bottom sheet listing greeting messages loaded from api.sayHelloList, so the user can
 * pick one to send or, in edit mode, manage them. take() stores edit and userId in the arguments,
 * display() shows the sheet, and onViewCreated wires the views and calls requestList().
 * requestList fills SayHelloAdapter, and its view holders bind each SayHelloInfo; their delete and
 * set-default actions call the API and then requestList again, while loadingList drives the
 * refresh spinner. In pick mode, choosing a message publishes userId and chatUpId to
 * ExploreFragment.exploreSayHelloByGirl and closes the sheet.
 */
package melnovio.tenacity.tas.content

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.content.explore.ExploreFragment
import melnovio.tenacity.tas.model.SayHelloInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import core.drawable
import core.AppTheme
import core.displayViewerByChatMediaMessage
import core.getColorInt
import core.getDp
import core.getLifecycleOwner
import core.screenHeight
import core.screenWidth
import core.setupClickListener
import core.systemWindowInsetsTop
import core.tip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PopSayHello : BottomSheetDialogFragment() {
    companion object {
        /**
         * A null userId is stored as 0, so take(true, null) gives an edit-mode sheet with userId
         * 0; the values live in arguments and so survive fragment recreation.
         */
        fun take(edit: Boolean, userId: Int?) = PopSayHello().also {
            it.arguments = Bundle().apply {
                putBoolean("edit", edit)
                putInt("userId", userId ?: 0)
            }
        }

        /**
         * Lives in the companion, so every open sheet observes the same instance; any non-null
         * value makes each observing sheet reload, and setting it back to null is ignored by the
         * observer's null check.
         */
        val refreshEvent = MutableLiveData<Any?>()
    }

    /**
     * Read lazily from arguments and fall back to false and 0 when no arguments were set, as
     * happens when the sheet is built without take().
     */
    private val edit by lazy { arguments?.getBoolean("edit") ?: false }
    private val userId by lazy { arguments?.getInt("userId") ?: 0 }
    private val adapter by lazy { SayHelloAdapter() }
    /**
     * True while a list request is running; onViewCreated mirrors it onto the swipe-refresh
     * spinner.
     */
    private val loadingList = MutableLiveData<Boolean>()

    /**
     * show() commits a fragment transaction, and committing after the state is saved throws
     * IllegalStateException, so the sheet is silently skipped then, and also when there is no
     * manager.
     */
    fun display(fm: FragmentManager?) {
        if (fm != null && !fm.isStateSaved) {
            show(fm, javaClass.simpleName)
        }
    }

    /**
     * Screen height minus getDp(10) and the top system inset; for example 2400 - 30 - 80 = 2290
     * px. The same value sizes the window and the bottom-sheet peek.
     */
    private val peekHeight: Int get() = screenHeight - getDp(10) - systemWindowInsetsTop

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.also {
            // The window fills the screen width and peekHeight, anchored to the bottom; zero decor
            // padding lets the sheet reach the screen edges.
            it.setLayout(screenWidth, peekHeight)
            it.setGravity(Gravity.BOTTOM)
            it.setWindowAnimations(R.style.Dialog_BottomRising)
            it.decorView.setPadding(0, 0, 0, 0)
        }
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before onCreateDialog builds the dialog, which is why it sits in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)
    }

    override fun onStart() {
        super.onStart()
        // By onStart the inflated view is attached inside the dialog's bottom-sheet FrameLayout,
        // which is what BottomSheetBehavior.from needs. Peek equals the window height so the sheet
        // opens fully, and dragging is off, so it closes only through the close icon or an outside
        // tap.
        val behavior = (view?.parent as FrameLayout?)?.let { BottomSheetBehavior.from(it) }
        behavior?.also {
            it.peekHeight = peekHeight
            it.isDraggable = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.pop_say_hello, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val loadingText = view.findViewById<TextView>(R.id.loadingText)
        loadingText.text = if (edit) "设置打招呼消息" else "打招呼"

        val close = view.findViewById<ImageView>(R.id.close)
        close.setupClickListener { dismissAllowingStateLoss() }
        val add = view.findViewById<ImageView>(R.id.add)
        add.setupClickListener {
            startActivity(Intent(it.context, AtvSayHelloAdd::class.java))
        }
        // The add icon, which opens AtvSayHelloAdd, exists only in edit mode.
        add.visibility = if (edit) View.VISIBLE else View.GONE
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary)

        swipeRefreshLayout.setOnRefreshListener {
            requestList()
        }
        // The list area is fixed at 75% of the screen height, e.g. 2400 px gives 1800 px.
        swipeRefreshLayout.updateLayoutParams<ViewGroup.LayoutParams> {
            height = (screenHeight * 0.75f).toInt()
        }
        loadingList.observe(this) {
            swipeRefreshLayout.isRefreshing = it
        }
        refreshEvent.observe(this) {
            if (it != null) {
                requestList()
                // Consume the event so it only triggers one reload
                refreshEvent.value = null
            }
        }
        requestList()
        // Recolors the sheet, icons and title whenever the theme flag changes; LiveData also
        // delivers the current value on observe, so the colors are set on first display.
        AppTheme.light.observe(this) {
            view.setBackgroundResource(if (it) R.drawable.z_ffffff_10_top else R.drawable.z_151515_10_top)
            add.imageTintList = ColorStateList.valueOf(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            close.imageTintList = ColorStateList.valueOf(if (AppTheme.appThemeLight) getColorInt("#101418") else getColorInt("#E9E9E9"))
            loadingText.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
        }
    }

    /**
     * Sets loading before launching so the spinner shows at once; both success and failure clear
     * it, and a null result is treated as an empty list.
     */
    private fun requestList() {
        loadingList.value = true
        lifecycleScope.launch(Dispatchers.Main) {
            processRequest {
                api.sayHelloList(0)
            }.onSuccess { list ->
                adapter.submitData(list ?: emptyList())
                // An empty result still clears the adapter first, then shows a tip telling the
                // user how to add a configuration.
                if (list.isNullOrEmpty()) {
                    tip("尚未配置打招呼消息.点击右上角菜单添加配置")
                }
                loadingList.value = false
            }.onFailure {
                loadingList.value = false
            }
        }
    }

    /**
     * Keeps its own copy of the items, so later changes to the list passed in do not reach it.
     */
    inner class SayHelloAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val dataList: MutableList<SayHelloInfo> = mutableListOf()

        /**
         * Replaces the whole contents and rebinds every row; there is no per-item diff.
         */
        fun submitData(data: List<SayHelloInfo>) {
            this.dataList.clear()
            dataList.addAll(data)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return SayHelloViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only one holder type is ever created, so the check always passes for holders from
            // onCreateViewHolder.
            if (holder is SayHelloViewHolder) {
                holder.bind(dataList[position])
            }
        }
    }

    /**
     * Inner so bind can read edit and userId and call requestList and dismiss on the owning sheet;
     * rootView defaults to a freshly inflated row.
     */
    inner class SayHelloViewHolder(
        parent: ViewGroup,
        rootView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.say_hello_view_holder, parent, false)
    ) : RecyclerView.ViewHolder(rootView) {
        private val text = rootView.findViewById<TextView>(R.id.text)
        private val voiceMessage = rootView.findViewById<SenderVoiceMessageView>(R.id.voiceMessage)
        private val image = rootView.findViewById<ImageView>(R.id.image)
        private val videoPlay = rootView.findViewById<ImageView>(R.id.videoPlay)
        private val status = rootView.findViewById<TextView>(R.id.status)
        private val delete = rootView.findViewById<TextView>(R.id.delete)
        private val setUse = rootView.findViewById<TextView>(R.id.setUse)
        private val use = rootView.findViewById<TextView>(R.id.use)
        private val underline = rootView.findViewById<View>(R.id.line)

        init {
            // Each holder observes the theme with the lifecycle owner found from its own view, so
            // status and divider colors follow theme changes.
            AppTheme.light.observe(rootView.getLifecycleOwner()) {
                status.setTextColor(getColorInt(if (it) "#101418" else "#E9E9E9"))
                underline.setBackgroundColor(getColorInt(if (it) "#d7dde2" else "#444444"))
            }
        }

        /**
         * Holders are recycled, so every branch sets each view's visibility explicitly; otherwise
         * a row could keep the voice or image state of the item it showed before.
         */
        fun bind(item: SayHelloInfo) {
            text.visibility = View.VISIBLE
            text.text = item.chatContent
            if (!item.voiceUrl.isNullOrEmpty()) {
                voiceMessage.visibility = View.VISIBLE
                // A missing duration is shown as 1.
                voiceMessage.bind(item.voiceDuration ?: 1)
                voiceMessage.setupClickListener {
                    voiceMessage.playAudio(item.voiceUrl)
                }
            } else {
                voiceMessage.visibility = View.GONE
            }
            // A video wins over an image: when both URLs are set, the video is shown with the play
            // overlay and the final flag true.
            if (!item.videoUrl.isNullOrEmpty()) {
                image.visibility = View.VISIBLE
                videoPlay.visibility = View.VISIBLE
                displayViewerByChatMediaMessage(
                    image, item.videoUrl,
                    item.width,
                    item.height,
                    true
                )
            } else if (!item.imgUrl.isNullOrEmpty()) {
                image.visibility = View.VISIBLE
                videoPlay.visibility = View.GONE
                displayViewerByChatMediaMessage(
                    image, item.imgUrl,
                    item.width,
                    item.height,
                    false
                )
            } else {
                image.visibility = View.GONE
                videoPlay.visibility = View.GONE
            }
            // Acts only when the item is not already the quick-chat default (quickEnable != 1).
            // The button is dimmed and disabled while the request runs; on success the list
            // reloads, so the row is rebound with its new label.
            setUse.setupClickListener {
                if (item.quickEnable != 1) {
                    setUse.alpha = 0.5f
                    setUse.isEnabled = false
                    // The request runs on IO, and every view change switches back to Main first.
                    setUse.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
                        processRequest {
                            api.sayHelloSetDefault(item.chatUpId)
                        }.onSuccess {
                            withContext(Dispatchers.Main) {
                                requestList()
                                setUse.alpha = 1.0f
                                setUse.isEnabled = true
                            }
                        }.onFailure {
                            withContext(Dispatchers.Main) {
                                setUse.alpha = 1.0f
                                setUse.isEnabled = true
                            }
                        }
                    }
                }
            }
            // Same disable, request, reload pattern as set-default, but with no precondition on
            // the item.
            delete.setupClickListener {
                delete.alpha = 0.5f
                delete.isEnabled = false
                delete.getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
                    processRequest {
                        api.sayHelloDelete(item.chatUpId)
                    }.onSuccess {
                        withContext(Dispatchers.Main) {
                            requestList()
                            delete.alpha = 1.0f
                            delete.isEnabled = true
                        }
                    }.onFailure {
                        withContext(Dispatchers.Main) {
                            delete.alpha = 1.0f
                            delete.isEnabled = true
                        }
                    }
                }
            }
            // Publishes the pair (userId, chatUpId), e.g. (42, 7), for ExploreFragment to act on,
            // then closes the sheet.
            use.setupClickListener {
                ExploreFragment.exploreSayHelloByGirl.value = userId to item.chatUpId
                this@PopSayHello.dismissAllowingStateLoss()
            }
            // In edit mode a non-zero status shows the delete action and a zero status shows the
            // status label instead; the pick button is hidden. In pick mode only the use button
            // shows.
            if (edit) {
                if (item.status != 0) {
                    status.visibility = View.GONE
                    delete.visibility = View.VISIBLE
                } else {
                    status.visibility = View.VISIBLE
                    delete.visibility = View.GONE
                }
                setUse.text = if (item.quickEnable != 1) "设为快捷聊天" else "使用中"
                use.visibility = View.GONE
            } else {
                use.visibility = View.VISIBLE
                setUse.visibility = View.GONE
                status.visibility = View.GONE
                delete.visibility = View.GONE
            }
        }
    }
}
