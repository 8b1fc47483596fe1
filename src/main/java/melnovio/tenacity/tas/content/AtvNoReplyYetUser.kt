/*
 * Shows a paged list of users, with a button on each row that opens a chat with that user. The
 * view model provides three streams: paging data for the adapter, a loading flag for the
 * pull-to-refresh spinner, and a plain list that controls the empty-state view. A pull to refresh
 * clears the view model's snapshot and then tells the adapter to reload. The screen and each row
 * also observe the app theme and restyle themselves when it changes.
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
import melnovio.tenacity.tas.model.NoReplyYetUserInfo

import core.drawable
import core.AppTheme
import core.CombineSpan
import core.SuperActivity
import core.asyncLoad
import core.getCircleCrop
import core.getColorInt
import core.getDp
import core.getLifecycleOwner
import core.setupClickListener
import core.topActStartActivity

class AtvNoReplyYetUser : SuperActivity() {

    private val viewModel: NoReplyYetUserViewModel by lazy { NoReplyYetUserViewModel() }

    /**
     * A getter, so each read builds a new callback; it is only read once, when the lazy adapter is
     * created.
     */
    private val pagingAdapterDiff
        get() = object : DiffUtil.ItemCallback<NoReplyYetUserInfo>() {

            override fun areItemsTheSame(
                oldItem: NoReplyYetUserInfo,
                newItem: NoReplyYetUserInfo,
            ): Boolean = newItem.memberId == oldItem.memberId

            override fun areContentsTheSame(
                oldItem: NoReplyYetUserInfo,
                newItem: NoReplyYetUserInfo,
            ): Boolean = newItem.memberId == oldItem.memberId && newItem == oldItem

        }

    private val adapter by lazy { NoReplyYetUserAdapter(pagingAdapterDiff) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_list)

        val topLayout = findViewById<TitleLayout>(R.id.topLayout)
        topLayout.loadingText.text = "我的未回复列表"

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // With no item animator, rebinding a changed row does not flash.
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary)
        swipeRefreshLayout.setOnRefreshListener {
            // clearSnapshot runs before adapter.refresh(), so whatever it resets is already
            // cleared when paging loads again.
            viewModel.clearSnapshot()
            adapter.refresh()
        }
        viewModel.loading.observe(this) { loading ->
            swipeRefreshLayout.isRefreshing = loading
        }

        val emptyLayout = findViewById<View>(R.id.emptyLayout)
        // The empty view depends on this list, not on the adapter's item count.
        viewModel.dataList.observe(this) { data ->
            emptyLayout.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
        }

        viewModel.pagingData.observe(this) { data ->
            adapter.submitData(lifecycle, data)
        }

        AppTheme.light.observe(this) { light ->
            emptyLayout.alpha = if (light) 1.0F else 0.8F
        }
    }

    class NoReplyYetUserAdapter(
        pagingAdapterDiff: DiffUtil.ItemCallback<NoReplyYetUserInfo>
    ) : PagingDataAdapter<NoReplyYetUserInfo, RecyclerView.ViewHolder>(pagingAdapterDiff) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return NoReplyYetUserViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // This is the only holder type the adapter creates. getItem can return null for a
            // placeholder, and then the row keeps whatever it showed before.
            if (holder is NoReplyYetUserViewHolder) {
                getItem(position)?.let { holder.bind(it) }
            }
        }

    }

    class NoReplyYetUserViewHolder(
        parent: ViewGroup,
        rootView: View = LayoutInflater.from(parent.context).inflate(
            R.layout.no_reply_yet_user_view_holder,
            parent, false
        ),
    ) : RecyclerView.ViewHolder(rootView) {

        private val avatar = rootView.findViewById<ImageView>(R.id.avatar)
        private val name = rootView.findViewById<TextView>(R.id.name)
        private val info = rootView.findViewById<TextView>(R.id.info)
        private val menuSayHello = rootView.findViewById<View>(R.id.menuSayHello)

        init {
            // The observer is tied to the lifecycle owner found from the row's view, so theme
            // changes restyle rows already on screen.
            AppTheme.light.observe(itemView.getLifecycleOwner()) { light ->
                itemView.setBackgroundResource(if (light) R.drawable.s_ffffff else R.drawable.s_151515)
                name.setTextColor(getColorInt(if (light) "#101418" else "#E9E9E9"))
                info.setTextColor(getColorInt(if (light) "#566470" else "#797979"))
            }
        }

        fun bind(item: NoReplyYetUserInfo) {

            menuSayHello.tag = item.memberId

            // Loads a 40dp square avatar with a circular crop.
            avatar.asyncLoad(
                item.profilePicture, getDp(40), getDp(40),
                getCircleCrop()
            )
            name.text = item.nickName
            info.run {
                // An age that is null or not positive hides the line. For example, age 25 shows
                // "25岁 ", while null or 0 shows nothing.
                visibility = if ((item.age ?: 0) > 0) View.VISIBLE else View.GONE
                text = CombineSpan().apply {
                    if ((item.age ?: 0) > 0) {
                        add("${item.age}岁 ")
                    }
                }
            }

            // Reset on every bind because rows are recycled.
            menuSayHello.visibility = View.VISIBLE
            // The listener is set again on each bind so that it captures this row's item. It
            // passes memberId as "userId" to the chat screen.
            menuSayHello.setupClickListener {
                val intent = Intent(itemView.context, AtvChat::class.java)
                intent.putExtra("userId", item.memberId)
                topActStartActivity(intent)
            }

        }

    }

}
