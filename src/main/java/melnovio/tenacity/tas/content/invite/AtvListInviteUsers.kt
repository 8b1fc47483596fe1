/*
 * Shows a pull-to-refresh, paged list of SelfInviteUserInfo rows under a fixed title. The view
 * model feeds three LiveData streams that onCreate observes: pagingData goes to the
 * PagingDataAdapter, loading drives the refresh spinner, and dataList decides whether the empty
 * layout shows. A pull clears the view model's snapshot and then makes the adapter reload. Row
 * colours are read from AppTheme.appThemeLight each time a row binds, while the empty layout's
 * dimming follows the AppTheme.light LiveData.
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
import melnovio.tenacity.tas.model.SelfInviteUserInfo
import core.dp
import core.colorInt
import core.AppTheme
import core.SuperActivity
import core.asyncLoad
import core.getCircleCrop

class AtvListInviteUsers : SuperActivity() {

    /**
     * Built directly rather than through a ViewModelProvider, so every instance of this activity
     * gets its own, including one recreated after a configuration change.
     */
    private val viewModel by lazy { ListInviteUserViewModel() }
    private val adapter by lazy { ListInviteUserAdapter(getPagingAdapterDiff()) }
    /**
     * Looked up lazily, so it must first be read after setContentView has put R.layout.atv_list in
     * place.
     */
    private val topLayout: TitleLayout by lazy { findViewById(R.id.topLayout) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.atv_list)

        topLayout.loadingText.text = "我邀请的用户"

        findViewById<RecyclerView>(R.id.recyclerView).let { recyclerView ->
            recyclerView.itemAnimator = null
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(this)
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).let { swipeRefreshLayout ->
            swipeRefreshLayout.setColorSchemeResources(R.color.primary)
            swipeRefreshLayout.setOnRefreshListener {
                // Order matters here: the snapshot is cleared first, and then refresh makes the
                // adapter load its data again from the start.
                viewModel.clearSnapshot()
                adapter.refresh()
            }

            viewModel.loading.observe(this) { status ->
                swipeRefreshLayout.isRefreshing = status
            }

            val emptyLayout = findViewById<View>(R.id.emptyLayout)
            viewModel.dataList.observe(this) { list ->
                emptyLayout.visibility = if (list.none()) View.VISIBLE else View.GONE
            }

            viewModel.pagingData.observe(this) {
                // The lifecycle-bound overload ties collection of each PagingData to this
                // activity's lifecycle, and each new PagingData replaces the list shown.
                adapter.submitData(lifecycle, it)
            }

            AppTheme.light.observe(this) { light ->
                emptyLayout.alpha = if (light) 1f else 0.8f
            }
        }
    }

    private fun getPagingAdapterDiff(): DiffUtil.ItemCallback<SelfInviteUserInfo> {
        return object : DiffUtil.ItemCallback<SelfInviteUserInfo>() {
            override fun areItemsTheSame(
                oldItem: SelfInviteUserInfo,
                newItem: SelfInviteUserInfo
            ): Boolean {
                // Two rows are the same entry when their memberId matches, so an entry reloaded
                // with new values is updated in place rather than removed and inserted.
                return newItem.memberId == oldItem.memberId
            }

            override fun areContentsTheSame(
                oldItem: SelfInviteUserInfo,
                newItem: SelfInviteUserInfo
            ): Boolean {
                return newItem.memberId == oldItem.memberId && newItem == oldItem
            }
        }
    }

    class ListInviteUserAdapter(diff: DiffUtil.ItemCallback<SelfInviteUserInfo>) :
        PagingDataAdapter<SelfInviteUserInfo, RecyclerView.ViewHolder>(diff) {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return ListInviteUserViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // getItem returns null for a position whose item is not loaded yet, and such a holder
            // is not bound.
            if (holder is ListInviteUserViewHolder) {
                val data = getItem(position)
                if (data != null) {
                    holder.bind(data)
                }
            }
        }
    }

    /**
     * rootView defaults to R.layout.unit_invite_users inflated without attaching it to parent,
     * because the RecyclerView adds item views itself.
     */
    class ListInviteUserViewHolder(
        parent: ViewGroup,
        rootView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.unit_invite_users, parent, false)
    ) : RecyclerView.ViewHolder(rootView) {

        private val title = rootView.findViewById<TextView>(R.id.title)

        private val content = rootView.findViewById<TextView>(R.id.content)

        private val value = rootView.findViewById<TextView>(R.id.value)

        private val avatar = rootView.findViewById<ImageView>(R.id.avatar)

        fun bind(data: SelfInviteUserInfo) {
            title.text = data.nickName
            content.text = "ID:${data.roomNo}"
            value.text = data.totalCharm

            avatar.asyncLoad(
                url = data.profilePicture,
                width = 40.dp,
                height = 40.dp,
                transformation = getCircleCrop()
            )

            // Colours come from AppTheme.appThemeLight at bind time, so a row shown before a theme
            // change keeps its old colours until it is bound again.
            title.setTextColor(if (AppTheme.appThemeLight) "#101418".colorInt else "#E9E9E9".colorInt)
            value.setTextColor(if (AppTheme.appThemeLight) "#101418".colorInt else "#E9E9E9".colorInt)
            content.setTextColor(if (AppTheme.appThemeLight) "#566470".colorInt else "#AAAAAA".colorInt)
        }
    }
}
