/*
 * Shows a level screen: it loads a GirlLvSumInfo from api, puts it in the data LiveData, and the
 * observer on that LiveData fills the header texts, the level image and two task lists. A reload
 * runs on every resume and whenever a non-null value is posted to the companion's
 * stickyRefreshEvent. AppTheme.light drives the text colours and card backgrounds, both here and
 * in each task row. TaskAdapter keeps its own copy of the rows, and TaskViewHolder binds title,
 * progress and award text, recolouring itself from the same theme LiveData.
 */
package melnovio.tenacity.tas.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.GirlLvSumInfo
import melnovio.tenacity.tas.model.LvTaskInfo
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.selfInfo

import core.drawable
import core.dp
import core.colorInt
import core.AppTheme
import core.SuperActivity
import core.asyncLoad
import core.getColorInt
import core.getDp
import core.getLifecycleOwner
import core.printInfo
import core.setupClickListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AtvGirlLv : SuperActivity() {
    private val topLayout by lazy { findViewById<TitleLayout>(R.id.topLayout) }
    private val lvImage by lazy { findViewById<ImageView>(R.id.lvImage) }
    private val lvTip by lazy { findViewById<TextView>(R.id.lvTip) }
    private val baseLayout by lazy { findViewById<View>(R.id.baseLayout) }
    private val todayValue by lazy { findViewById<TextView>(R.id.todayValue) }
    private val todaySayHelloLeft by lazy { findViewById<TextView>(R.id.todaySayHelloLeft) }
    private val taskListLayout by lazy { findViewById<RecyclerView>(R.id.taskListLayout) }
    private val taskLayout by lazy { findViewById<View>(R.id.taskLayout) }
    private val lvUpText by lazy { findViewById<TextView>(R.id.lvUpText) }
    /**
     * The task list and the greeting list each get their own adapter instance, so filling one
     * never replaces the rows of the other.
     */
    private val taskAdapter by lazy { TaskAdapter() }
    private val sayHelloListLayout by lazy { findViewById<RecyclerView>(R.id.sayHelloListLayout) }
    private val sayHelloLayout by lazy { findViewById<View>(R.id.sayHelloLayout) }
    private val sayHelloText by lazy { findViewById<TextView>(R.id.sayHelloText) }
    private val sayHelloAdapter by lazy { TaskAdapter() }
    private val lvRemarkText by lazy { findViewById<TextView>(R.id.lvRemarkText) }
    private val lvRemarkLayout by lazy { findViewById<View>(R.id.lvRemarkLayout) }
    private val lvRemarkDesc by lazy { findViewById<TextView>(R.id.lvRemarkDesc) }
    private val girlTask by lazy { findViewById<View>(R.id.girlTask) }
    private val content by lazy { findViewById<View>(R.id.content) }

    /**
     * Assigned only when a request succeeds; display is its only observer here.
     */
    internal val data = MutableLiveData<GirlLvSumInfo>()
    /**
     * Set to true while a request is running and reset to false after it, on success and on
     * failure alike.
     */
    internal val loadingGirlLvInfo = MutableLiveData<Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_girl_lv)
        topLayout.loadingText.text = "心动等级"
        // With no item animator, the whole-list refreshes from submitData redraw at once instead
        // of animating each changed row.
        taskListLayout.itemAnimator = null
        taskListLayout.layoutManager = LinearLayoutManager(this)
        taskListLayout.adapter = taskAdapter
        sayHelloListLayout.itemAnimator = null
        sayHelloListLayout.layoutManager = LinearLayoutManager(this)
        sayHelloListLayout.adapter = sayHelloAdapter
        // Hidden at first; display decides whether it appears once level data arrives.
        girlTask.visibility = View.GONE
        girlTask.setupClickListener {
            PopGirlTask().display(supportFragmentManager)
        }
        data.observe(this) { display(it) }
        // The LiveData lives in the companion, so it outlives this activity. Resetting it to null
        // keeps a later observer from reloading again on the same event, and the null check makes
        // the observer ignore its own reset.
        stickyRefreshEvent.observe(this) { if (it != null) {
            request()
            stickyRefreshEvent.value = null
        } }
        // true picks dark text on light backgrounds; false picks light text on dark backgrounds.
        AppTheme.light.observe(this) {
            lvTip.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            todayValue.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            todaySayHelloLeft.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            baseLayout.setBackgroundResource(if (it) R.drawable.z_f5f5f5_10 else R.drawable.z_333333_10)
            taskLayout.setBackgroundResource(if (it) R.drawable.z_f5f5f5_10 else R.drawable.z_333333_10)
            sayHelloLayout.setBackgroundResource(if (it) R.drawable.z_f5f5f5_10 else R.drawable.z_333333_10)
            lvRemarkText.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            lvRemarkLayout.setBackgroundResource(if (!it) R.drawable.z_333333_10 else R.drawable.z_f5f5f5_10)
            lvUpText.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            sayHelloText.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            lvRemarkDesc.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
        }
    }

    /**
     * A null value is ignored. The content view only becomes visible once real data is shown. For
     * example, todayExp 30 and expLimit 100 show as "今日心动值 30/100".
     */
    private fun display(data: GirlLvSumInfo?) {
        data ?: return
        content.visibility = View.VISIBLE
        lvImage.asyncLoad(data.levelIcon, 120.dp, 110.dp)
        val todayExp = data.todayExp
        val expLimit = data.expLimit
        todayValue.text = "今日心动值 $todayExp/$expLimit"
        val useChatUp = data.useChatUp
        val chatUpLimit = data.chatUpLimit
        todaySayHelloLeft.text = "剩余打招呼 $useChatUp/$chatUpLimit"
        lvTip.text = data.levelUpRemark
        taskAdapter.submitData(data.taskList)
        sayHelloAdapter.submitData(data.addChatUpTaskList)
        lvRemarkDesc.text = data.levelRemark
        // Shown only when the flag equals 1; a null selfInfo or any other value hides the button.
        girlTask.visibility = if (selfInfo?.showHeartLevelNewMission == 1) View.VISIBLE else View.GONE
    }

    /**
     * Reloads every time the screen comes back to the foreground, so progress made elsewhere shows
     * up.
     */
    override fun onResume() {
        super.onResume()
        request()
    }

    /**
     * Runs in lifecycleScope, so the coroutine is cancelled when the activity is destroyed.
     */
    private fun request() {
        printInfo { "AtvGirlLv request" }
        lifecycleScope.launch(Dispatchers.Main) {
            loadingGirlLvInfo.value = true
            processRequest {
                api.getGirlLvInfo()
            }.onSuccess {
                withContext(Dispatchers.Main) {
                    loadingGirlLvInfo.value = false
                    data.value = it
                }
            }
            // Runs after onSuccess whether or not the request succeeded, so the loading flag never
            // stays true after a failure.
            withContext(Dispatchers.Main) {
                loadingGirlLvInfo.value = false
            }
        }
    }

    companion object {
        // Posting a non-null value reloads the level info once and clears the event.
        val stickyRefreshEvent = MutableLiveData<Any?>()
    }

    class TaskAdapter: androidx.recyclerview.widget.RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val dataList = mutableListOf<LvTaskInfo>()
        /**
         * A null or empty list returns early and leaves the rows already shown in place. Any other
         * list replaces the whole contents and redraws every row.
         */
        fun submitData(data: List<LvTaskInfo>?) {
           data ?: return
            if (data.isEmpty()) return
            dataList.clear()
            dataList.addAll(data)
            notifyDataSetChanged()
        }
        override fun getItemCount(): Int {
            return dataList.size
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return TaskViewHolder(parent)
        }
        /**
         * Binds only TaskViewHolder instances; onCreateViewHolder creates no other type, so every
         * row gets bound.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TaskViewHolder) {
                holder.bind(dataList[position])
            }
        }
    }

    /**
     * By default the row layout is inflated with the parent's layout params but not attached;
     * RecyclerView attaches it itself.
     */
    class TaskViewHolder(parent: ViewGroup, rootView: View = LayoutInflater.from(parent.context).inflate(
        R.layout.girl_lv_item_view_holder, parent, false)): RecyclerView.ViewHolder(rootView) {
        private val taskTitle by lazy { itemView.findViewById<TextView>(R.id.taskTitle) }
        private val taskProgress by lazy { itemView.findViewById<TextView>(R.id.taskProgress) }
        private val taskContent by lazy { itemView.findViewById<TextView>(R.id.taskContent) }
        init {
            // Each holder registers its own theme observer on the owner found from its root view,
            // so recycled rows keep following theme changes.
            AppTheme.light.observe(rootView.getLifecycleOwner()) {
                taskTitle.setTextColor((if (it) "#101418" else "#E9E9E9").colorInt)
                taskProgress.setTextColor(if (it) "#566470".getColorInt() else "#797979".getColorInt())
                taskContent.setTextColor(if (it) "#566470".getColorInt() else "#797979".getColorInt())
            }
        }
        /**
         * Binds taskAward into the taskContent view.
         */
        fun bind(data: LvTaskInfo) {
            taskTitle.text = data.taskTitle
            taskProgress.text = data.taskProgress
            taskContent.text = data.taskAward
        }
    }
}
