/*
 * Shows a paged, pull-to-refresh list of per-user coin income rows. The view model feeds paging
 * data into a PagingDataAdapter, which creates one row holder type and binds each loaded item into
 * it. A DiffUtil callback keyed on memberId decides which rows are kept, moved or rebound. The
 * view model's loading flag drives the refresh spinner, its data list toggles the empty overlay,
 * and the app theme sets the overlay's opacity.
 */
package melnovio.tenacity.tas.content.invite

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.TitleLayout
import melnovio.tenacity.tas.model.SelfInviteUserOutCoinInfo
import core.AppTheme
import core.SuperActivity
import core.asyncLoad
import core.getCircleCrop
import core.getDp
import core.getResString

class AtvListInviteOutCoins : SuperActivity() {
    /**
     * Built with a plain constructor call, so each activity instance gets its own view model.
     */
    private val viewModel by lazy { ListInviteOutCoinsViewModel() }
    private val adapter by lazy { ListCoinAdapter(getPagingAdapterDiff()) }
    private val topLayout by lazy { findViewById<TitleLayout>(R.id.topLayout) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_list)

        topLayout.loadingText.text = "主播收益"
        // 列表
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)

        recyclerView.itemAnimator = null // 防抖 刷新取消动画
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        // 加载
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary)
        // The snapshot is cleared before the adapter reloads, so the reload always follows that
        // reset.
        swipeRefreshLayout.setOnRefreshListener {
            viewModel.clearSnapshot()
            adapter.refresh()
        }
        // The spinner follows the view model's loading flag, not the gesture, so it also covers
        // loads that no pull started.
        viewModel.loading.observe(this) {
            swipeRefreshLayout.isRefreshing = it
        }
        // 空白遮罩
        val emptyLayout = findViewById<View>(R.id.emptyLayout)
        // The empty overlay follows the view model's data list, not the adapter's item count. It
        // shows only when that list is empty.
        viewModel.dataList.observe(this) {
            emptyLayout.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }
        // Submitting with the activity lifecycle ties collection of each paging stream to this
        // screen.
        viewModel.pagingData.observe(this) {
            adapter.submitData(lifecycle, it)
        }
        AppTheme.light.observe(this) {
            // Light theme shows the overlay fully opaque. Any other theme dims it to 0.8.
            emptyLayout.alpha = if (it) 1.0f else 0.8f
        }
    }

    class ListCoinAdapter(callback: DiffUtil.ItemCallback<SelfInviteUserOutCoinInfo>) : PagingDataAdapter<SelfInviteUserOutCoinInfo, RecyclerView.ViewHolder>(callback) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ListCoinViewHolder(parent)
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // getItem can return null for a position not yet loaded. Such rows are left unbound.
            if (holder is ListCoinViewHolder) {
                val data = getItem(position)
                if (data != null) {
                    holder.bind(data)
                }
            }
        }
    }
    /**
     * The row layout is inflated with attachToRoot false because the RecyclerView attaches the
     * view itself.
     */
    class ListCoinViewHolder(parent: ViewGroup, rootView: View = LayoutInflater.from(parent.context).inflate(R.layout.unit_invite_out_coins, parent, false)) : RecyclerView.ViewHolder(rootView) {
        private val title = rootView.findViewById<TextView>(R.id.title)
        private val content = rootView.findViewById<TextView>(R.id.content)
        private val text1Value = rootView.findViewById<TextView>(R.id.text1Value)
        private val text2Value = rootView.findViewById<TextView>(R.id.text2Value)
        private val text3Value = rootView.findViewById<TextView>(R.id.text3Value)
        private val text4Value = rootView.findViewById<TextView>(R.id.text4Value)
        private val text5Value = rootView.findViewById<TextView>(R.id.text5Value)

        private val avatar: ImageView = rootView.findViewById(R.id.avatar)
        /**
         * The avatar loads asynchronously as a 40dp circle. Each income value gets the out_coin
         * string appended, so a totalIncome of 120 shows as 120 followed by that suffix.
         */
        fun bind(user: SelfInviteUserOutCoinInfo) {
            avatar.asyncLoad(
                user.profilePicture,
                getDp(40),
                getDp(40),
                getCircleCrop()
            )
            title.text = user.nickName
            content.text = "ID:${user.roomNo}"
            text1Value.text = "${user.totalIncome}${getResString(R.string.out_coin)}"
            text2Value.text = "${user.videoIncome}${getResString(R.string.out_coin)}"
            text3Value.text = "${user.voiceIncome}${getResString(R.string.out_coin)}"
            text4Value.text = "${user.chatIncome}${getResString(R.string.out_coin)}"
            text5Value.text = "${user.giftIncome}${getResString(R.string.out_coin)}"
        }
    }
    private fun getPagingAdapterDiff(): DiffUtil.ItemCallback<SelfInviteUserOutCoinInfo> {
        return object : DiffUtil.ItemCallback<SelfInviteUserOutCoinInfo>() {
            // 判断两个item是否相同
            override fun areItemsTheSame(
                oldItem: SelfInviteUserOutCoinInfo,
                newItem: SelfInviteUserOutCoinInfo
            ): Boolean {
                // Rows count as the same item when memberId matches, so a row whose figures change
                // is rebound in place rather than replaced.
                return newItem.memberId == oldItem.memberId
            }

            // 判断两个item的内容是否相同
            override fun areContentsTheSame(
                oldItem: SelfInviteUserOutCoinInfo,
                newItem: SelfInviteUserOutCoinInfo
            ): Boolean {
                // Whether a row rebinds depends on SelfInviteUserOutCoinInfo's equals. The
                // memberId check adds nothing when equals already compares it.
                return newItem.memberId == oldItem.memberId && newItem == oldItem
            }
        }
    }
}
