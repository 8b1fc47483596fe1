/*
 * Shows a user's videos in a two-column staggered grid with pull to refresh. Refreshing only calls
 * requestUserVideos. Results arrive through the shared usersVideos LiveData, which maps user ids
 * to lists. The observer hands this user's list to UserVideoAdapter and shows the empty layout
 * when that list is empty. Each cell sizes its image to the video's aspect ratio and takes its
 * background colour from the app theme.
 */
package melnovio.tenacity.tas.content.user

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.UserVideoInfo
import melnovio.tenacity.tas.requestUserVideos
import melnovio.tenacity.tas.usersVideos
import core.AppTheme
import core.SuperFragment
import core.asyncLoad
import core.displayViewer
import core.getColorInt
import core.getDp
import core.getLifecycleOwner
import core.printInfo
import core.setupClickListener
import core.systemWindowInsetsTop

class UserVideosFragment : SuperFragment() {

    companion object {
        fun newInstance(userId: Int): UserVideosFragment {
            val fragment = UserVideosFragment()
            val bundle = Bundle()
            bundle.putInt("userId", userId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Every submit replaces the whole list and redraws every row, because no diff is computed.
     */
    class UserVideoAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @SuppressLint("NotifyDataSetChanged")
        fun submitData(data: List<UserVideoInfo>) {
            dataList.clear()
            dataList.addAll(data)
            notifyDataSetChanged()
        }

        val dataList: MutableList<UserVideoInfo> = mutableListOf()

        override fun getItemCount(): Int = dataList.size
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return UserVideoViewHolder(parent)
        }


        /**
         * Other holder types would stay unbound, but onCreateViewHolder only makes
         * UserVideoViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is UserVideoViewHolder) {
                holder.bind(dataList[position])
            }
        }

    }

    class UserVideoViewHolder(
        parent: ViewGroup, rootView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.user_video_view_holder, parent, false)
    ) :
        RecyclerView.ViewHolder(rootView) {
        private val p1: ImageView = rootView.findViewById(R.id.p1)

        /**
         * Keeps the image background in step with AppTheme.light, observed against the lifecycle
         * owner found for the root view.
         */
        init {
            AppTheme.light
                .observe(getLifecycleOwner(rootView)) {
                    p1.setBackgroundColor(getColorInt(if (it) "#f5f5f5" else "#1b1c1e"))
                }
        }

        fun bind(videoInfo: UserVideoInfo?) {
            val pic = videoInfo?.videoUrl
            val width = videoInfo?.videoWidth
            val height = videoInfo?.videoHeight
            val layoutParams = p1.layoutParams as ConstraintLayout.LayoutParams
            // The height follows the width at the video's ratio, and a null or non-positive size
            // becomes 1. So 720x1280 gives "H,720:1280" and a missing height gives "H,720:1".
            layoutParams.dimensionRatio = "H,${Math.max(width ?: 1, 1)}:${Math.max(height ?: 1, 1)}"
            p1.layoutParams = layoutParams
            // An empty URL sets a transparent image, so a recycled cell does not keep the previous
            // picture.
            if (pic.isNullOrEmpty()) {
                p1.setImageResource(android.R.color.transparent)
            } else {
                p1.asyncLoad(pic, width ?: 0, height ?: 0, null, true)
            }
            // Set on every bind so that the viewer opens with this item's URL.
            p1.setupClickListener {
                displayViewer(p1, pic, true)
            }
        }
    }

    private val videoAdapter by lazy {
        UserVideoAdapter()
    }

    /**
     * Falls back to 0 when no "userId" argument was given. It is internal, so it is visible across
     * the module.
     */
    internal val userId by lazy {
        arguments?.getInt("userId", 0) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary)
        // With getDp(90) = 270, getDp(20) = 60, getDp(40) = 120 and an inset of 60, the spinner
        // moves from 390 to 450.
        swipeRefreshLayout.setProgressViewOffset(false,
            getDp(90) + systemWindowInsetsTop + getDp(20),
            getDp(90) + systemWindowInsetsTop + getDp(40)
        )
        // The spinner is turned off at once instead of waiting for the request. New data arrives
        // later through usersVideos.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = false
            requestUserVideos(userId)
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.adapter = videoAdapter
        val emptyLayout = view.findViewById<View>(R.id.emptyLayout)
        usersVideos.observe(viewLifecycleOwner) {
            printInfo   { "usersVideos observe ${it[userId]?.size}" }
            // When the map has no entry for this user, the grid and the empty layout keep their
            // current state.
            it[userId]?.let { data ->
                videoAdapter.submitData(data)
                emptyLayout.isVisible = data.isEmpty()
            }
        }
    }
}
