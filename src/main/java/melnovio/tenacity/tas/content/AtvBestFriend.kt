/*
 * Shows the account's close friends as a paged list with pull-to-refresh. BestFriendViewModel
 * provides three observed streams: pagingData feeds BestFriendAdapter, loading drives the refresh
 * spinner, and dataList decides whether the empty placeholder shows. A swipe calls clearSnapshot
 * on the view model before asking the adapter to reload. Each row takes its colors from
 * AppTheme.light and opens AtvChat with the friend's memberId as the userId extra.
 */
package melnovio.tenacity.tas.content

import android.content.Intent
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
import melnovio.tenacity.tas.content.chat.AtvChat
import melnovio.tenacity.tas.model.BestFriendInfo

import core.AppTheme
import core.CombineSpan
import core.SuperActivity
import core.activeTimeString
import core.asyncLoad
import core.getCircleCrop
import core.getColorInt
import core.getDp
import core.getLifecycleOwner
import core.setupClickListener
import core.topActStartActivity

/**
 * My close friends ("我的密友"): avatar, name, online state and intimacy. A row opens the chat.
 */
class AtvBestFriend : SuperActivity() {

    /**
     * Built by its constructor and held by the activity itself, not through a ViewModelProvider,
     * so a new activity instance, for example after a rotation, starts with a new view model.
     */
    private val viewModel: BestFriendViewModel by lazy { BestFriendViewModel() }

    /**
     * A getter, so each read builds a new callback; it is read once, when the lazy adapter is
     * built. Rows match by memberId, so two rows whose memberId is null count as the same item.
     */
    private val pagingAdapterDiff
        get() = object : DiffUtil.ItemCallback<BestFriendInfo>() {

            override fun areItemsTheSame(
                oldItem: BestFriendInfo,
                newItem: BestFriendInfo,
            ): Boolean = newItem.memberId == oldItem.memberId

            override fun areContentsTheSame(
                oldItem: BestFriendInfo,
                newItem: BestFriendInfo,
            ): Boolean = newItem.memberId == oldItem.memberId && newItem == oldItem

        }

    /**
     * Lazy, so it is first built in onCreate when the recycler view receives it.
     */
    private val adapter by lazy { BestFriendAdapter(pagingAdapterDiff) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // atv_list supplies the topLayout, recyclerView, swipeRefreshLayout and emptyLayout ids
        // looked up below; AtvCallHistory uses the same layout.
        setContentView(R.layout.atv_list)

        val topLayout = findViewById<TitleLayout>(R.id.topLayout)
        topLayout.loadingText.text = "我的密友"

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // With no item animator, rows that change after a refresh are redrawn in place without
        // change animations.
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary)
        // clearSnapshot runs before adapter.refresh, so the view model is reset before the adapter
        // asks for the first page again.
        swipeRefreshLayout.setOnRefreshListener {
            viewModel.clearSnapshot()
            adapter.refresh()
        }
        // The spinner follows the loading flag both ways, so it shows whenever loading is true,
        // not only after a swipe.
        viewModel.loading.observe(this) { loading ->
            swipeRefreshLayout.isRefreshing = loading
        }

        val emptyLayout = findViewById<View>(R.id.emptyLayout)
        // The placeholder is visible only for an empty dataList; any item hides it.
        viewModel.dataList.observe(this) { data ->
            emptyLayout.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
        }

        // Given the activity's lifecycle, submitData stops collecting when the activity is
        // destroyed, and each new PagingData replaces the one shown.
        viewModel.pagingData.observe(this) { data ->
            adapter.submitData(lifecycle, data)
        }

        // In the dark theme the placeholder is dimmed to 80 percent opacity.
        AppTheme.light.observe(this) { light ->
            emptyLayout.alpha = if (light) 1.0F else 0.8F
        }
    }

    /**
     * There is one view type: every position gets a BestFriendViewHolder.
     */
    class BestFriendAdapter(
        pagingAdapterDiff: DiffUtil.ItemCallback<BestFriendInfo>
    ) : PagingDataAdapter<BestFriendInfo, RecyclerView.ViewHolder>(pagingAdapterDiff) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return BestFriendViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is BestFriendViewHolder) {
                // getItem may return null for a position whose item is not loaded; such a row is
                // left as it was.
                getItem(position)?.let { holder.bind(it) }
            }
        }

    }

    class BestFriendViewHolder(
        parent: ViewGroup,
        rootView: View = LayoutInflater.from(parent.context).inflate(
            R.layout.best_friend_view_holder,
            parent, false
        ),
    ) : RecyclerView.ViewHolder(rootView) {

        private val avatar = rootView.findViewById<ImageView>(R.id.avatar)
        private val name = rootView.findViewById<TextView>(R.id.name)
        private val info = rootView.findViewById<TextView>(R.id.info)

        init {
            // Registered once per holder in init, so a theme change recolors rows that are already
            // bound without rebinding them.
            AppTheme.light.observe(itemView.getLifecycleOwner()) { light ->
                itemView.setBackgroundResource(if (light) R.drawable.s_ffffff else R.drawable.s_151515)
                name.setTextColor(getColorInt(if (light) "#101418" else "#E9E9E9"))
                info.setTextColor(getColorInt(if (light) "#566470" else "#797979"))
            }
        }

        fun bind(item: BestFriendInfo) {
            // The avatar is loaded at 40 by 40 dp with a circle crop.
            avatar.asyncLoad(
                item.profilePicture, getDp(40), getDp(40),
                getCircleCrop()
            )
            name.text = item.nickName
            // Example: onlineStatus 1 with intimacyScore 80 gives "[在线] 亲密度 80", while an offline
            // friend with no lastOnlineTime and no score gives "亲密度 0".
            info.text = CombineSpan().apply {
                // Online shows "[在线]"; otherwise the time since the last online moment, if known.
                val lastOnlineTime = item.lastOnlineTime
                if (item.onlineStatus == 1) {
                    add("[在线] ")
                } else if (lastOnlineTime != null) {
                    // lastOnlineTime is treated as epoch milliseconds: subtracting it from
                    // currentTimeMillis gives the elapsed time passed to activeTimeString.
                    add("${activeTimeString(System.currentTimeMillis() - lastOnlineTime)} ")
                }
                add("亲密度 ${item.intimacyScore ?: 0}")
            }

            // The listener is set again on every bind so it captures the current item; a row
            // without a memberId ignores taps.
            itemView.setupClickListener {
                val memberId = item.memberId ?: return@setupClickListener
                val intent = Intent(itemView.context, AtvChat::class.java)
                // The friend's id goes under the extra key userId, the key both list screens use
                // when opening AtvChat.
                intent.putExtra("userId", memberId)
                topActStartActivity(intent)
            }
        }

    }

}
