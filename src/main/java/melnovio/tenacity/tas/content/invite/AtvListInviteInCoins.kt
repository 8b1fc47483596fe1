/*
 * Shows a paged, pull-to-refresh list of records, each with a title, a time, a description, an
 * avatar and an optional status marker. The activity connects a RecyclerView to a
 * PagingDataAdapter that is fed by the view model's pagingData. The view model's loading and
 * dataList LiveData drive the refresh spinner and the empty-state view. Pulling to refresh clears
 * the view model's snapshot before the adapter reloads, and each row is filled by a view holder
 * from one record.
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
import melnovio.tenacity.tas.model.SelfInviteUserInCoinInfo
import core.dp
import core.colorInt
import core.AppTheme
import core.SuperActivity
import core.asyncLoad
import core.getCircleCrop
import core.getColorInt
import core.getDp
import core.getTimeString

class AtvListInviteInCoins : SuperActivity() {

    private val viewModel by lazy { ListInviteInCoinsViewModel() }
    /**
     * Created lazily on first access in onCreate, using the item callback that
     * getPagingAdapterDiff builds.
     */
    private val adapter by lazy { ListCoinAdapter(getPagingAdapterDiff()) }
    private val topLayout: TitleLayout by lazy { findViewById(R.id.topLayout) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.atv_list)

        topLayout.loadingText.text = "好友充值"

        findViewById<RecyclerView>(R.id.recyclerView).let { recyclerView ->
            recyclerView.itemAnimator = null
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this)
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).let { swipeRefreshLayout ->
            swipeRefreshLayout.setColorSchemeResources(R.color.primary)
            swipeRefreshLayout.setOnRefreshListener {
                // The view model's snapshot is cleared first, and then refresh() asks the paging
                // source to reload from the start.
                viewModel.clearSnapshot()
                adapter.refresh()
            }

            viewModel.loading.observe(this) { status ->
                swipeRefreshLayout.isRefreshing = status
            }

            val emptyLayout = findViewById<View>(R.id.emptyLayout)
            // An empty list shows emptyLayout and any item hides it. The check uses dataList, not
            // the adapter's own item count.
            viewModel.dataList.observe(this) { list ->
                emptyLayout.visibility = if (list.none()) View.VISIBLE else View.GONE
            }

            viewModel.pagingData.observe(this) {
                // submitData with the activity lifecycle ties the paging collection to this
                // screen, and each new PagingData replaces the previous one.
                adapter.submitData(lifecycle, it)
            }

            // The empty view is dimmed to 0.8 alpha when the theme is not light.
            AppTheme.light.observe(this) { light ->
                emptyLayout.alpha = if (light) 1f else 0.8f
            }
        }
    }

    private fun getPagingAdapterDiff(): DiffUtil.ItemCallback<SelfInviteUserInCoinInfo> {
        return object : DiffUtil.ItemCallback<SelfInviteUserInCoinInfo>() {
            override fun areItemsTheSame(
                oldItem: SelfInviteUserInCoinInfo,
                newItem: SelfInviteUserInCoinInfo
            ): Boolean {
                // Two rows are the same item when their recordId values match.
                return newItem.recordId == oldItem.recordId
            }

            override fun areContentsTheSame(
                oldItem: SelfInviteUserInCoinInfo,
                newItem: SelfInviteUserInCoinInfo
            ): Boolean {
                // Contents match only when recordId is equal and the model's equals also returns
                // true, so any changed field makes the row rebind.
                return newItem.recordId == oldItem.recordId && newItem == oldItem
            }
        }
    }

    class ListCoinAdapter(diff: DiffUtil.ItemCallback<SelfInviteUserInCoinInfo>) :
        PagingDataAdapter<SelfInviteUserInCoinInfo, RecyclerView.ViewHolder>(diff) {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return ListCoinViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ListCoinViewHolder) {
                // getItem can return null, for example for a placeholder, and such positions are
                // left unbound.
                val data = getItem(position)
                if (data != null) {
                    holder.bind(data)
                }
            }
        }
    }

    /**
     * The default rootView is inflated with attachToRoot false, because RecyclerView attaches the
     * row itself.
     */
    class ListCoinViewHolder(
        parent: ViewGroup,
        rootView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.unit_invite_in_coins, parent, false)
    ) : RecyclerView.ViewHolder(rootView) {

        private val title = rootView.findViewById<TextView>(R.id.title)

        private val content = rootView.findViewById<TextView>(R.id.content)

        private val value = rootView.findViewById<TextView>(R.id.value)

        private val itemStatus = rootView.findViewById<TextView>(R.id.itemStatus)

        private val avatar = rootView.findViewById<ImageView>(R.id.avatar)

        fun bind(data: SelfInviteUserInCoinInfo) {
            title.text = data.detailedTitle
            content.text = getTimeString(data.detailedTime)
            value.text = data.detailedDesc
            // The marker shows only when receiveStatus is exactly 0; 1 or any other value hides
            // it.
            itemStatus.visibility = if (data.receiveStatus == 0) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // Loads the avatar at 40dp by 40dp with a circular crop.
            avatar.asyncLoad(
                url = data.profilePicture,
                width = 40.dp,
                height = 40.dp,
                transformation = getCircleCrop()
            )

            // The colors read AppTheme.appThemeLight at bind time, so a row follows a theme change
            // only when it is bound again. Title and value share one color pair, and the status
            // and time text share the other.
            title.setTextColor(if (AppTheme.appThemeLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            value.setTextColor(if (AppTheme.appThemeLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            itemStatus.setTextColor(if (AppTheme.appThemeLight) "#566470".getColorInt() else "#AAAAAA".getColorInt())
            content.setTextColor(if (AppTheme.appThemeLight) "#566470".getColorInt() else "#AAAAAA".getColorInt())
        }
    }
}
