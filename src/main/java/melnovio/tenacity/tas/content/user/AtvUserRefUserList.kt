/*
 * Shows a paged list of users for the room number and relation type taken from the launching
 * intent. The view model built from those two extras supplies paging data, which the adapter
 * renders with UserViewHolder. It also supplies a plain list whose emptiness toggles the empty
 * layout. Pull-to-refresh clears the view model's snapshot and then asks the adapter to reload.
 */
package melnovio.tenacity.tas.content.user

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.TitleLayout
import melnovio.tenacity.tas.content.explore.UserViewHolder
import melnovio.tenacity.tas.model.UserInfo
import core.AppTheme
import core.SuperActivity

/*
用户列表
*/
class AtvUserRefUserList : SuperActivity() {

    /**
     * Defaults to 0 when the intent has no roomNo extra, and is passed to the view model factory.
     */
    private val roomNo: Int by lazy { intent.getIntExtra("roomNo", 0) }
    /**
     * A missing extra becomes an empty string, so the title falls back to the followers label.
     */
    private val refType: String by lazy { intent.getStringExtra("refType") ?: "" }
    /**
     * Lazy, so the factory reads the extras only on first access during onCreate.
     */
    private val viewModel: AtvUserViewModel by lazy {
        ViewModelProvider(
            this,
            AtvUserViewModel.Factory(roomNo, refType)
        )[AtvUserViewModel::class.java]
    }
    private val adapter: UserRefUserAdapter by lazy {
        UserRefUserAdapter(
            object : DiffUtil.ItemCallback<UserInfo>() {
                override fun areItemsTheSame(
                    oldItem: UserInfo,
                    newItem: UserInfo
                ): Boolean {
                    return newItem.userId == oldItem.userId
                }

                override fun areContentsTheSame(
                    oldItem: UserInfo,
                    newItem: UserInfo
                ): Boolean {
                    // Items count as unchanged only when their ids match and the whole UserInfo is
                    // equal.
                    return newItem.userId == oldItem.userId && newItem == oldItem
                }
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_list)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary)
        swipeRefreshLayout.setOnRefreshListener {
            // The spinner is hidden at once rather than waiting for the reload to finish.
            swipeRefreshLayout.isRefreshing = false
            viewModel.clearSnapshot()
            adapter.refresh()
        }

        val topLayout = findViewById<TitleLayout>(R.id.topLayout)
        topLayout.loadingText.text = if (refType == "following") "正在关注的人" else "粉丝"

        val emptyLayout = findViewById<View>(R.id.emptyLayout)

        viewModel.dataList.observe(this) {
            if (it.isEmpty()) {
                emptyLayout.visibility = View.VISIBLE
            } else {
                emptyLayout.visibility = View.GONE
            }
        }

        viewModel.pagingData.observe(this) {
            // submitData is tied to the activity lifecycle, so collection stops when the activity
            // is destroyed.
            adapter.submitData(lifecycle, it)
        }

        AppTheme.light.observe(this) {
            // The dark theme dims the empty layout to 80% opacity.
            emptyLayout.alpha = if (it) 1f else 0.8f
        }
    }

    /**
     * Binds paged UserInfo items into UserViewHolder rows, and every row uses the same view type.
     */
    class UserRefUserAdapter(pagingAdapterDiff: DiffUtil.ItemCallback<UserInfo>) :
        PagingDataAdapter<UserInfo, RecyclerView.ViewHolder>(pagingAdapterDiff) {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return UserViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is UserViewHolder) {
                val userItem = getItem(position)
                // getItem returns null for placeholders that are not yet loaded, so those rows
                // stay unbound.
                if (userItem != null) {
                    holder.bind(userItem)
                }
            }
        }
    }
}
