/*
 * Shows a bottom sheet listing the user's tasks and offers a helper that reports one task as done.
 * request() fetches the tasks on IO and pushes the results into the loading and dataList LiveData.
 * Observers set up in onViewCreated feed those values to the refresh spinner and to
 * GirlTaskAdapter, which binds each row through GirlTaskViewHolder. A row shows either a completed
 * label or an action button, and the button routes by jumpOperation to another screen or popup.
 * The list reloads on every onResume and on pull-to-refresh. Closing the view posts a refresh
 * event to AtvGirlLv.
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
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.content.user.AtvUserEdit
import melnovio.tenacity.tas.content.user.PopUserMedia
import melnovio.tenacity.tas.model.GirlTaskItemInfo
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import core.drawable
import core.colorInt
import core.AppTheme
import core.activityList
import core.appScope
import core.getColorInt
import core.getDp
import core.getLifecycleOwner
import core.printInfo
import core.screenHeight
import core.screenWidth
import core.setupClickListener
import core.systemWindowInsetsTop
import core.topActStartActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

//标记女生任务已完成
fun markGirlTaskCompleted(id: String?) {
    // A null or empty id is logged and then ignored. Otherwise the request runs on appScope rather
    // than a screen's scope, so it continues after the caller goes away, and its result is not
    // used.
    printInfo { "markGirlTaskCompleted $id" }
    if (id.isNullOrEmpty()) return
    appScope.launch(Dispatchers.IO) {
        processRequest { api.girlTaskMarkCompleted(id) }
    }
}

/**
 * 任务
 */
class PopGirlTask : BottomSheetDialogFragment() {

    val loading = MutableLiveData<Boolean>()
    val dataList = MutableLiveData<List<GirlTaskItemInfo>>()

    private val adapter by lazy { GirlTaskAdapter() }

    /**
     * Showing the sheet after the FragmentManager has saved its state would throw, so in that
     * case, or with a null manager, nothing happens. The class's simple name is used as the
     * fragment tag.
     */
    fun display(fm: FragmentManager?) {
        if (null == fm || fm.isStateSaved) return
        show(fm, javaClass.simpleName)
    }

    /**
     * The height is the screen height minus getDp(10) minus the top system inset. For example,
     * screenHeight 2400, getDp(10) returning 30 and an inset of 80 give 2400 - 30 - 80 = 2290.
     */
    private fun getPeekHeight(): Int {
        val margin = getDp(10)
        val height = screenHeight - margin
        return height - systemWindowInsetsTop
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(true)
        // The window gets the same height that onStart uses as the peek height, so the sheet opens
        // already at its full size.
        dialog.window?.setLayout(screenWidth, getPeekHeight())
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setWindowAnimations(R.style.Dialog_BottomRising)
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here because onCreateDialog, which applies it, runs after
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)
    }

    override fun onStart() {
        super.onStart()
        // The sheet's behaviour is attached to the parent FrameLayout of the fragment's view. It
        // is only available once the dialog is showing, which is why this runs in onStart.
        val bottomSheetBehavior = (view?.parent as FrameLayout?)?.let { BottomSheetBehavior.from(it) }
        bottomSheetBehavior?.peekHeight = getPeekHeight()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.pop_girl_task, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val close = view.findViewById<ImageView>(R.id.close)
        close.setupClickListener {
            dismissAllowingStateLoss()
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter
        recyclerView.setPadding(getDp(10), getDp(10), getDp(10), getDp(10))

        val layout = view.findViewById<SwipeRefreshLayout>(
            R.id.swipeRefreshLayout
        )
        layout.setColorSchemeResources(R.color.primary)
        // Pull-to-refresh runs the same request() as onResume. The spinner stops again through the
        // loading observer below.
        layout.setOnRefreshListener {
            request()
        }
        loading.observe(viewLifecycleOwner) {
            layout.isRefreshing = it
        }

        // Binding the observers to viewLifecycleOwner removes them when the view is destroyed. If
        // the sheet is reopened, the last list is delivered again to the new adapter binding.
        dataList.observe(viewLifecycleOwner) {
            adapter.submitData(it ?: listOf())
        }

        val loadingText = view.findViewById<TextView>(R.id.loadingText)
        // This observer runs again whenever the theme LiveData changes, so an open sheet restyles
        // itself live.
        AppTheme.light.observe(viewLifecycleOwner) {
            view.setBackgroundResource(
                if (it) R.drawable.z_ffffff_10_top
                else R.drawable.z_151515_10_top
            )
            close.imageTintList =
                ColorStateList.valueOf(if (it) "#101418".colorInt else "#E9E9E9".colorInt)
            loadingText.setTextColor(if (it) "#101418".colorInt else "#E9E9E9".colorInt)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A fresh Any() is posted each time, so the value is always distinct from the previous
        // one.
        AtvGirlLv.stickyRefreshEvent.value = Any()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up tasks finished in screens started from a row, such as
        // the auth or profile-edit activities.
        request()
    }

    /**
     * The call runs inside the fragment's lifecycleScope, so it is cancelled when the fragment is
     * destroyed. The list is replaced only on success, and a null result becomes an empty list. On
     * failure the old rows stay, but loading is reset to false in every case.
     */
    private fun request() {
        printInfo { "PopGirlTask request" }
        loading.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            val response = processRequest { api.girlTask() }
            response.onSuccess {
                withContext(Dispatchers.Main) {
                    dataList.value = it?.tasks ?: listOf()
                }
            }
            withContext(Dispatchers.Main) {
                loading.value = false
            }
        }
    }

    class GirlTaskAdapter : RecyclerView.Adapter<ViewHolder>() {

        private val dataList = mutableListOf<GirlTaskItemInfo>()

        /**
         * Each call replaces the whole list and redraws all rows.
         */
        fun submitData(data: List<GirlTaskItemInfo>) {
            dataList.clear()
            dataList.addAll(data)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = dataList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return GirlTaskViewHolder(parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (holder !is GirlTaskViewHolder) return
            val item = dataList[position]
            holder.bind(item)
        }
    }

    class GirlTaskViewHolder(
        parent: ViewGroup,
        private val rootView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.girl_task_view_holder, parent, false)
    ) : ViewHolder(rootView) {

        private val stateCompleted: TextView = rootView.findViewById(R.id.stateCompleted)
        private val stateTodo: TextView = rootView.findViewById(R.id.stateTodo)
        private val content: TextView = rootView.findViewById(R.id.content)

        /**
         * The theme observer is registered once when the holder is created, not on each bind, and
         * it keeps recycled holders in step with theme changes.
         */
        init {
            AppTheme.light.observe(getLifecycleOwner(rootView)) {
                stateCompleted.setTextColor(if (it) "#566470".colorInt else "#797979".colorInt)
                content.setTextColor(if (it) "#101418".colorInt else "#E9E9E9".colorInt)
                itemView.setBackgroundResource(if (it) R.drawable.s_f5f5f5_10 else R.drawable.z_1b1c1e_10)
            }
        }

        fun bind(item: GirlTaskItemInfo) {
            // A missionFlag of 1 means the task is done. Any other value, including null, shows
            // the action button labelled with buttonName.
            stateCompleted.visibility = if (item.missionFlag == 1) View.VISIBLE else View.GONE
            stateTodo.visibility = if (item.missionFlag == 1) View.GONE else View.VISIBLE
            stateTodo.text = item.buttonName
            content.text = item.missionTitle

            // The listener is set again on every bind, so it always uses the item currently shown
            // in a recycled row.
            stateTodo.setupClickListener {
                if (item.missionFlag == 1) return@setupClickListener
                // A jumpOperation value not listed here makes the tap do nothing. "realPerson" and
                // "bindWithdraw" both open AtvAuth.
                when (item.jumpOperation) {
                    "realPerson" -> {
                        // 跳转实名
                        topActStartActivity(Intent(it.context, AtvAuth::class.java))
                    }

                    "editAlbum" -> {
                        // 上传照片
                        val activity = activityList.lastOrNull()
                        // The popup opens on the most recent activity in activityList. If that
                        // list is empty, nothing is shown.
                        activity?.supportFragmentManager?.let {
                            PopUserMedia.take(false, true).display(it)
                        }
                    }

                    "bindWithdraw" -> {
                        // 绑定提现
                        topActStartActivity(Intent(it.context, AtvAuth::class.java))
                    }

                    "editInformation" -> {
                        // 编辑资料跳转
                        topActStartActivity(Intent(it.context, AtvUserEdit::class.java))
                    }

                    "setBeauty" -> {
                        // 设置自己的美颜状态
                        markGirlTaskCompleted(item.missionIdentify)
                        // Among these branches, only "setBeauty" reports the task as done, and it
                        // does so before opening the screen. Every other branch relies on the
                        // reload at the next onResume.
                        topActStartActivity(Intent(it.context, AtvBeauty::class.java))
                    }

                    "setChatUp" -> {
                        // 设置自己的聊天值
                        PopSayHello.take(true, null).display(activityList.lastOrNull()?.supportFragmentManager)
                    }
                }
            }
        }
    }
}
