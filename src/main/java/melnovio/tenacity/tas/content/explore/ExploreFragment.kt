/*
 * Shows a paged, pull-to-refresh list of users whose data comes from the activity-scoped
 * ExploreViewModel's pagingData and is rendered by ExploreAdapter. The user's gender decides the
 * layout: for value 2 it is a single-column list with a ranking button; otherwise it is a
 * two-column staggered grid. Item actions reach the adapter's listener as a string key with an
 * Int? payload. They are sent on to the view model, StreamController or a PopSayHello popup.
 * Refreshing clears the view model snapshot before reloading, and the theme LiveData recolors the
 * background, blur overlay, search icon and title.
 */
package melnovio.tenacity.tas.content.explore

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.PopSayHello
import melnovio.tenacity.tas.content.ranking.AtvRanking
import melnovio.tenacity.tas.content.stream.StreamController
import melnovio.tenacity.tas.model.UserInfo
import melnovio.tenacity.tas.selfInfo

import core.AppTheme
import core.SuperFragment
import core.getColorInt
import core.getDp
import core.setupClickListener
import core.systemWindowInsetsBottom
import core.systemWindowInsetsTop
import core.systemWindowInsetsUpdated
import core.topActStartActivity

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

class ExploreFragment : SuperFragment() {


    companion object {
        /**
         * Shared by every instance through the companion; the observer below hands a non-null pair
         * to sayHelloByGirl and then resets it to null, so each request is handled once and is not
         * replayed when a new view observes it.
         */
        val exploreSayHelloByGirl = MutableLiveData<Pair<Int, Int>>()
    }

    /**
     * Scoped to the activity, so the same instance outlives this fragment's view and can be shared
     * with other fragments of that activity.
     */
    private val viewModel by activityViewModels<ExploreViewModel>()
    private val adapter by lazy { ExploreAdapter(getPagingAdapterDiff()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return LayoutInflater.from(context).inflate(R.layout.explore_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageView>(R.id.sysStatusBar).setPadding(0, systemWindowInsetsTop, 0, 0)

        val userSearch = view.findViewById<ImageView>(R.id.userSearch)
        userSearch.setupClickListener {
            topActStartActivity(Intent(it.context, AtvSearchUser::class.java))
        }

        view.findViewById<View>(R.id.ranking).apply {
            // Shown only when gender equals 2; a null selfInfo hides it.
            visibility = if (selfInfo?.gender == 2) View.VISIBLE else View.GONE
            setupClickListener {
                topActStartActivity(Intent(it.context, AtvRanking::class.java))
            }
        }

        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).apply {
            setColorSchemeResources(R.color.primary)
            setOnRefreshListener {
                // The snapshot is cleared before adapter.refresh so that the reload does not start
                // from the old view model state.
                viewModel.clearSnapshot()
                adapter.refresh()
            }
            // The spinner sits below the 50dp header plus the status bar inset; e.g. with a 24px
            // inset at 1px per dp it travels from 94 to 114.
            setProgressViewOffset(
                false,
                getDp(50) + systemWindowInsetsTop + getDp(20),
                getDp(50) + systemWindowInsetsTop + getDp(40)
            )
        }

        view.findViewById<RecyclerView>(R.id.recyclerView).run {
            // Padding is reapplied on every inset update: 53dp plus the inset at top and bottom
            // clears the bars, with no side padding for the gender 2 list and 10dp for the grid.
            systemWindowInsetsUpdated.observe(viewLifecycleOwner) {
                if (it != null) {
                    val pd = if (selfInfo?.gender == 2) 0 else getDp(10)
                    this.setPadding(pd, systemWindowInsetsTop + getDp(50) + getDp(3), pd, systemWindowInsetsBottom + getDp(50) + getDp(3))
                }
            }
            adapter = this@ExploreFragment.adapter
            itemAnimator = null
            layoutManager = if (selfInfo?.gender == 2) LinearLayoutManager(this@ExploreFragment.context) else StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        }

        // The payload is cast to Int? for every key; keys not listed here are ignored.
        adapter.listener = { key, data ->
            when (key) {
                "sayHelloByBoy" -> viewModel.sayHelloByBoy(data as Int?)
                "sayVideoByBoy" -> StreamController.senderInvite(
                    activity,
                    data as Int?
                )
                "sayHelloByGirl" ->
                    PopSayHello.take(false, data as Int?).display(childFragmentManager)
            }
        }
        exploreSayHelloByGirl.observe(viewLifecycleOwner) {
            if (it != null) {
                viewModel.sayHelloByGirl(it.first, it.second)
                exploreSayHelloByGirl.value = null
            }
        }
        viewModel.loading.observe(viewLifecycleOwner) { swipeRefreshLayout.isRefreshing = it }
        val emptyLayout = view.findViewById<View>(R.id.emptyLayout)
        viewModel.dataList.observe(viewLifecycleOwner) {
            // Gender 1 keeps the empty view until the list holds at least two entries
            emptyLayout.visibility =
                (if (selfInfo?.gender == 1) it.size >= 2 else it.isNotEmpty()).let { bool ->
                    if (bool) View.GONE else View.VISIBLE
                }
        }

        // Passing the fragment lifecycle ties the adapter's paging updates to it.
        viewModel.pagingData.observe(viewLifecycleOwner) { adapter.submitData(lifecycle, it) }
        // A one-shot event: after it triggers a reload it is set back to null so it does not fire
        // again.
        viewModel.exploreUIRefreshEvent.observe(viewLifecycleOwner) { if (it != null) { adapter.refresh(); viewModel.exploreUIRefreshEvent.value = null } }

        view.findViewById<BlurView>(R.id.blurViewTop).also { blurView ->
            activity?.window?.decorView?.let { d ->
                val rootView = d.findViewById<ViewGroup>(android.R.id.content)
                val windowBackground = d.background
                val radius = 20f
                // The blur samples the activity content root and clears each frame with the window
                // background.
                blurView.setupWith(rootView, RenderScriptBlur(view.context))
                    .setFrameClearDrawable(windowBackground)
                    .setBlurRadius(radius)
            }
        }.run {
            AppTheme.light.observe(viewLifecycleOwner) { light ->
                swipeRefreshLayout.setBackgroundColor(getColorInt(if (light) "#FFFFFF" else "#151515"))
                this.setOverlayColor(getColorInt(if (light) "#AAFFFFFF" else "#AA151515"))
                userSearch?.setImageTintList(ColorStateList.valueOf(if (light) getColorInt("#101418") else getColorInt("#E9E9E9")))
                title?.setTextColor(if (light) getColorInt("#101418") else getColorInt("#E9E9E9"))
            }
        }
    }

    /**
     * Looked up once, on first access, and cached; its first read is in the theme observer above,
     * after the view exists.
     */
    internal val title by lazy { view?.findViewById<TextView>(R.id.title) }

    private fun getPagingAdapterDiff() = object : DiffUtil.ItemCallback<UserInfo>() {
        override fun areItemsTheSame(oldItem: UserInfo, newItem: UserInfo): Boolean { return newItem.userId == oldItem.userId }
        // Rows count as the same user when userId matches, and as unchanged only when the whole
        // UserInfo is also equal.
        override fun areContentsTheSame(oldItem: UserInfo, newItem: UserInfo): Boolean { return newItem.userId == oldItem.userId && newItem == oldItem }
    }

}
