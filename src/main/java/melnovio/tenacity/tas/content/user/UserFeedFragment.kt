/*
 * Shows one user's feed as a paged list with pull to refresh. The user id from the arguments
 * selects the UserFeedViewModel. Its pagingData feeds a UserFeedAdapter and its loading flag
 * drives the spinner. Row actions come back through the adapter's listener and go to the view
 * model together with the adapter.
 */
package melnovio.tenacity.tas.content.user

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.FeedDetailInfo
import core.SuperFragment
import core.getDp
import core.systemWindowInsetsTop

class UserFeedFragment : SuperFragment() {

    companion object {
        fun newInstance(userId: Int): UserFeedFragment {
            val fragment = UserFeedFragment()
            val bundle = Bundle()
            bundle.putInt("userId", userId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Falls back to 0 when the fragment has no arguments or no "userId" key.
     */
    private val userId by lazy { arguments?.getInt("userId", 0) ?: 0 }
    private val viewModel by lazy {
        UserFeedViewModel.Factory(userId).create(UserFeedViewModel::class.java)
    }

    /**
     * This is a getter, so every read builds a new callback, but only the lazy adapter reads it,
     * once.
     */
    private val pagingAdapterDiff
        get() = object : DiffUtil.ItemCallback<FeedDetailInfo>() {
            override fun areItemsTheSame(oldItem: FeedDetailInfo, newItem: FeedDetailInfo) =
                newItem.dynamicId == oldItem.dynamicId

            // Rows match by dynamicId, and a matched row is redrawn only when the two items are no
            // longer equal under equals.
            @SuppressLint("DiffUtilEquals")
            override fun areContentsTheSame(oldItem: FeedDetailInfo, newItem: FeedDetailInfo) =
                newItem.dynamicId == oldItem.dynamicId && newItem == oldItem

        }

    private val adapter by lazy {
        UserFeedAdapter(pagingAdapterDiff)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.user_feed_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary)
        // With getDp(50) = 150 and a top inset of 60, the spinner moves from 210 to 210 +
        // getDp(40).
        val targetOffset = getDp(50) + systemWindowInsetsTop
        swipeRefreshLayout.setProgressViewOffset(false, targetOffset, targetOffset + getDp(40))
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = adapter
        // With no item animator, paging updates replace rows in place without change animations.
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        // Clears the view model's snapshot first, then makes the adapter reload from the start.
        swipeRefreshLayout.setOnRefreshListener {
            viewModel.clearSnapshot()
            adapter.refresh()
        }
        // Any action other than "delete" or "like" is ignored. A payload that is not a
        // FeedDetailInfo reaches the view model as null.
        adapter.listener = { action, data ->
            when (action) {
                "delete" -> viewModel.delete(data as? FeedDetailInfo, adapter)
                "like" -> viewModel.like(data as? FeedDetailInfo, adapter)
            }
        }
        viewModel.loading.observe(viewLifecycleOwner) {
            swipeRefreshLayout.isRefreshing = it
        }
        viewModel.pagingData.observe(viewLifecycleOwner) {
            adapter.submitData(lifecycle, it)
        }
    }
}
