/*
 * Shows a paged ranking list. The fragment builds a RankingViewModel from two ints kept in its
 * arguments and feeds its paging LiveData into RankingAdapter. It also mirrors the view model's
 * loading and list LiveData onto the pull-to-refresh spinner and an empty-state view. The adapter
 * draws position 0 with a large header holder and every other row with a compact row holder. Both
 * holders open AtvUser2 with the member id when tapped.
 */
package melnovio.tenacity.tas.content.ranking

import android.annotation.SuppressLint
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
import melnovio.tenacity.tas.content.user.AtvUser2
import melnovio.tenacity.tas.model.RankingUserInfo
import core.drawable
import core.AppTheme
import core.SuperFragment
import core.asyncLoad
import core.circleCrop
import core.colorInt
import core.getDp
import core.getLifecycleOwner
import core.setupClickListener
import core.systemWindowInsetsTop
import core.topActStartActivity

class RankingFragment : SuperFragment() {
    companion object {
        /**
         * Stores both ids in the arguments bundle under the same keys that the lazy properties
         * below read back, so the key strings must stay in step.
         */
        fun take(
            typeId: Int,
            requestId: Int,
        ): RankingFragment {
            return RankingFragment().apply {
                arguments =
                    Bundle().apply {
                        putInt("typeId", typeId)
                        putInt("requestId", requestId)
                    }
            }
        }
    }

    /**
     * arguments!! throws if the fragment was made without arguments. Being lazy, it is first read
     * when the view model is built in onViewCreated.
     */
    private val typeId by lazy { arguments!!.getInt("typeId") }
    private val requestId by lazy { arguments!!.getInt("requestId") }

    // pagingData拉取
    private val viewModel by lazy { RankingViewModel(typeId, requestId) }

    // adapter
    private val adapter by lazy { RankingAdapter(pagingAdapterDiff) }

    /**
     * The getter makes a new callback object on each read, but only the lazy adapter reads it, so
     * one instance is used.
     */
    private val pagingAdapterDiff: DiffUtil.ItemCallback<RankingUserInfo>
        get() =
            object : DiffUtil.ItemCallback<RankingUserInfo>() {
                override fun areItemsTheSame(oldItem: RankingUserInfo, newItem: RankingUserInfo): Boolean {
                    return newItem.memberId == oldItem.memberId
                }

                // The lint suppression covers the == on RankingUserInfo. A row is redrawn whenever
                // that type's equals reports a difference for the same memberId.
                @SuppressLint("DiffUtilEquals")
                override fun areContentsTheSame(oldItem: RankingUserInfo, newItem: RankingUserInfo): Boolean {
                    return newItem.memberId == oldItem.memberId && newItem == oldItem
                }
            }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary)

        // The spinner starts below the top inset plus 90 and 20 dp and comes to rest 20 dp lower.
        // For example, with a 30 px inset on a 1x screen it goes from 140 to 160 px.
        swipeRefreshLayout.setProgressViewOffset(
            false,
            getDp(90) + systemWindowInsetsTop + getDp(20),
            getDp(90) + systemWindowInsetsTop + getDp(40),
        )
        // Asks the paging data to reload from the start. The spinner is turned off only by the
        // view model's loading LiveData.
        swipeRefreshLayout.setOnRefreshListener {
            adapter.refresh()
        }

        // setup recyclerView
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        // Without an item animator, rows that change after a refresh are swapped in place with no
        // change animation.
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter

        // 载入中
        viewModel.loading.observe(viewLifecycleOwner) {
            swipeRefreshLayout.isRefreshing = it
        }

        // 无数据
        val emptyLayout = view.findViewById<View>(R.id.emptyLayout)
        // The empty view follows the view model's dataList, not the adapter's item count.
        viewModel.dataList.observe(viewLifecycleOwner) {
            emptyLayout.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }

        viewModel.pagingData.observe(viewLifecycleOwner) {
            // Each new PagingData replaces the previous one in the adapter, tied to the fragment's
            // lifecycle.
            adapter.submitData(lifecycle, it)
        }

        AppTheme.light.observe(viewLifecycleOwner) {
            // In the dark theme the empty view is dimmed to 80% opacity.
            emptyLayout.alpha = if (it) 1f else 0.8f
        }
    }

    class RankingAdapter(
        pagingAdapterDiff: DiffUtil.ItemCallback<RankingUserInfo>,
    ) :
        PagingDataAdapter<RankingUserInfo, RecyclerView.ViewHolder>(pagingAdapterDiff) {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): RecyclerView.ViewHolder {
            // Type 1 comes from getItemViewType and only ever means position 0.
            return if (viewType == 1) RankingTopViewHolder(parent) else RankingViewHolder(parent)
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
        ) {
            if (holder is RankingViewHolder) {
                // getItem can return null for a row that is not loaded yet. The holder is then
                // left showing whatever it last bound.
                getItem(position)?.let {
                    holder.bind(it)
                }
            } else if (holder is RankingTopViewHolder) {
                getItem(position)?.let {
                    holder.bind(it)
                }
            }
        }

        /**
         * Position 0 maps to 1 (header) and positions 1, 2, 3… map to 0 (row), so the first item
         * the paging source returns is always shown as the header.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                1
            } else {
                0
            }
        }
    }

    class RankingTopViewHolder(
        parent: ViewGroup,
        rootView: View = LayoutInflater.from(parent.context).inflate(R.layout.ranking_top_view_holder, parent, false),
    ) :
        RecyclerView.ViewHolder(rootView) {
        private val avatar = rootView.findViewById<ImageView>(R.id.avatar)
        private val name = rootView.findViewById<TextView>(R.id.name)
        private val reward = rootView.findViewById<TextView>(R.id.reward)
        private val userLayout = rootView.findViewById<View>(R.id.userLayout)

        fun bind(item: RankingUserInfo) {
            name.text = item.nickName

            // Header avatars are loaded at 100 dp, twice the 50 dp size used in rows.
            avatar.asyncLoad(item.profilePicture, getDp(100), getDp(100), circleCrop)
            reward.text = item.awardGift

            // The listener is set again on every bind so that a recycled holder opens the user it
            // now shows, not an earlier one.
            userLayout.setupClickListener {
                val intent = Intent(itemView.context, AtvUser2::class.java)
                intent.putExtra("userId", item.memberId)
                topActStartActivity(intent)
            }
        }
    }

    class RankingViewHolder(
        parent: ViewGroup,
        rootView: View = LayoutInflater.from(parent.context).inflate(R.layout.ranking_view_holder, parent, false),
    ) :
        RecyclerView.ViewHolder(rootView) {
        private val posText = rootView.findViewById<TextView>(R.id.posText)
        private val avatar = rootView.findViewById<ImageView>(R.id.avatar)
        private val name = rootView.findViewById<TextView>(R.id.name)
        private val reward = rootView.findViewById<TextView>(R.id.reward)
        private val desc = rootView.findViewById<TextView>(R.id.desc)

        init {
            // Each new row holder adds its own theme observer, tied to the lifecycle owner found
            // from its root view. On a light theme it uses dark text on the white background;
            // otherwise it uses light text on the dark background.
            val lifecycleOwner = rootView.getLifecycleOwner()
            AppTheme.light.observe(lifecycleOwner) {
                posText.setTextColor(if (it) "#101418".colorInt else "#E9E9E9".colorInt)
                name.setTextColor(if (it) "#101418".colorInt else "#E9E9E9".colorInt)
                desc.setTextColor(if (it) "#566470".colorInt else "#797979".colorInt)
                itemView.setBackgroundResource(if (it) R.drawable.s_ffffff else R.drawable.s_151515)
                reward.setTextColor(if (it) "#ff0000".colorInt else "#fdfd70".colorInt)
            }
        }

        fun bind(item: RankingUserInfo) {
            // The number shown is the item's own ranking field, not its adapter position.
            posText.text = item.ranking.toString()
            name.text = item.nickName

            avatar.asyncLoad(item.profilePicture, getDp(50), getDp(50), circleCrop)
            reward.text = item.awardGift
            desc.text = item.charmDifferenceDesc

            itemView.setupClickListener {
                val intent = Intent(itemView.context, AtvUser2::class.java)
                intent.putExtra("userId", item.memberId)
                topActStartActivity(intent)
            }
        }
    }
}
