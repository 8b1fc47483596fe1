/*
 * Shows system notices as a paged list with pull-to-refresh and an empty view, wired the same way
 * as the coin list. SysMessageViewModel supplies paging data, a loading flag and a data list, and
 * each row binds a notice's title, content and formatted release time.
 */
package melnovio.tenacity.tas.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.SysMessageItemInfo

import core.AppTheme
import core.SuperActivity
import core.getColorInt
import core.getLifecycleOwner
import core.timeString

/**
 * System notices ("系统通知"), newest page first. The Chat tab re-reads the latest notice when it
 * resumes after this screen.
 */
class AtvSysMessage : SuperActivity() {

    /**
     * Constructed directly rather than through ViewModelProvider, so it lives only as long as this
     * activity instance and is not kept across recreation.
     */
    private val viewModel: SysMessageViewModel by lazy { SysMessageViewModel() }

    private val pagingAdapterDiff
        get() = object : DiffUtil.ItemCallback<SysMessageItemInfo>() {

            override fun areItemsTheSame(
                oldItem: SysMessageItemInfo,
                newItem: SysMessageItemInfo,
            ): Boolean = newItem.id == oldItem.id

            // Whole-record equality decides whether a row with the same id must be rebound.
            override fun areContentsTheSame(
                oldItem: SysMessageItemInfo,
                newItem: SysMessageItemInfo,
            ): Boolean = newItem == oldItem

        }

    private val adapter by lazy { SysMessageAdapter(pagingAdapterDiff) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_list)

        val topLayout = findViewById<TitleLayout>(R.id.topLayout)
        topLayout.loadingText.text = "系统通知"

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary)
        // Clears the view model's snapshot first, then refresh() reloads the paging data from the
        // first page.
        swipeRefreshLayout.setOnRefreshListener {
            viewModel.clearSnapshot()
            adapter.refresh()
        }
        viewModel.loading.observe(this) { loading ->
            swipeRefreshLayout.isRefreshing = loading
        }

        val emptyLayout = findViewById<View>(R.id.emptyLayout)
        // Empty data shows the empty view; any item hides it.
        viewModel.dataList.observe(this) { data ->
            emptyLayout.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
        }

        viewModel.pagingData.observe(this) { data ->
            adapter.submitData(lifecycle, data)
        }

        // Only the empty view's alpha follows the theme here; rows recolor themselves.
        AppTheme.light.observe(this) { light ->
            emptyLayout.alpha = if (light) 1.0F else 0.8F
        }
    }

    class SysMessageAdapter(
        pagingAdapterDiff: DiffUtil.ItemCallback<SysMessageItemInfo>
    ) : PagingDataAdapter<SysMessageItemInfo, RecyclerView.ViewHolder>(pagingAdapterDiff) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return SysMessageViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is SysMessageViewHolder) {
                // Null items, such as placeholders, are skipped.
                getItem(position)?.let { holder.bind(it) }
            }
        }

    }

    class SysMessageViewHolder(
        parent: ViewGroup,
        rootView: View = LayoutInflater.from(parent.context).inflate(
            R.layout.sys_message_view_holder,
            parent, false
        ),
    ) : RecyclerView.ViewHolder(rootView) {

        private val title = rootView.findViewById<TextView>(R.id.title)
        private val content = rootView.findViewById<TextView>(R.id.content)
        private val time = rootView.findViewById<TextView>(R.id.time)

        /**
         * Each row follows the theme: the title in the strong text color, content and time in the
         * muted one.
         */
        init {
            AppTheme.light.observe(itemView.getLifecycleOwner()) { light ->
                itemView.setBackgroundResource(if (light) R.drawable.s_ffffff else R.drawable.s_151515)
                title.setTextColor(getColorInt(if (light) "#101418" else "#E9E9E9"))
                content.setTextColor(getColorInt(if (light) "#566470" else "#797979"))
                time.setTextColor(getColorInt(if (light) "#566470" else "#797979"))
            }
        }

        fun bind(item: SysMessageItemInfo) {
            title.text = item.msgTitle
            content.text = item.msgContent
            time.text = item.releaseTime.timeString
        }

    }

}
