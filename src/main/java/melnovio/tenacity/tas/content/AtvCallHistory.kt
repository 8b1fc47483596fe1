/*
 * Shows the account's call history as a paged list with pull-to-refresh, wired the same way as the
 * close-friend screen. CallHistoryViewModel's pagingData feeds CallHistoryAdapter, loading drives
 * the spinner, and dataList toggles the empty placeholder. A swipe calls clearSnapshot before the
 * adapter reloads. Each row picks one of four icons from call type and talk time, writes type,
 * duration or "未接通", and the invite time, and opens AtvChat with the peer's memberId.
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
import melnovio.tenacity.tas.model.CallHistoryInfo

import core.AppTheme
import core.CombineSpan
import core.SuperActivity
import core.asyncLoad
import core.connectingTimeString
import core.getCircleCrop
import core.getColorInt
import core.getDp
import core.getLifecycleOwner
import core.setupClickListener
import core.timeString
import core.topActStartActivity

/**
 * My call history ("通话历史记录"): who, voice or video, when and how long. A row opens the chat.
 */
class AtvCallHistory : SuperActivity() {

    /**
     * Built by its constructor and held by the activity, so a new activity instance starts with a
     * new view model.
     */
    private val viewModel: CallHistoryViewModel by lazy { CallHistoryViewModel() }

    /**
     * Rows match by callId, so two calls with the same person stay separate rows; contents match
     * only when the whole items are equal.
     */
    private val pagingAdapterDiff
        get() = object : DiffUtil.ItemCallback<CallHistoryInfo>() {

            override fun areItemsTheSame(
                oldItem: CallHistoryInfo,
                newItem: CallHistoryInfo,
            ): Boolean = newItem.callId == oldItem.callId

            override fun areContentsTheSame(
                oldItem: CallHistoryInfo,
                newItem: CallHistoryInfo,
            ): Boolean = newItem == oldItem

        }

    /**
     * Lazy, so it is first built in onCreate when the recycler view receives it.
     */
    private val adapter by lazy { CallHistoryAdapter(pagingAdapterDiff) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // atv_list supplies the same four views that AtvBestFriend looks up.
        setContentView(R.layout.atv_list)

        val topLayout = findViewById<TitleLayout>(R.id.topLayout)
        topLayout.loadingText.text = "通话历史记录"

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // With no item animator, rows that change after a refresh are redrawn in place without
        // change animations.
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary)
        // clearSnapshot runs before adapter.refresh, so the view model is reset before the first
        // page is requested again.
        swipeRefreshLayout.setOnRefreshListener {
            viewModel.clearSnapshot()
            adapter.refresh()
        }
        // The spinner shows whenever loading is true, not only after a swipe.
        viewModel.loading.observe(this) { loading ->
            swipeRefreshLayout.isRefreshing = loading
        }

        val emptyLayout = findViewById<View>(R.id.emptyLayout)
        // The placeholder is visible only for an empty dataList.
        viewModel.dataList.observe(this) { data ->
            emptyLayout.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
        }

        // Given the activity's lifecycle, submitData stops collecting when the activity is
        // destroyed.
        viewModel.pagingData.observe(this) { data ->
            adapter.submitData(lifecycle, data)
        }

        // In the dark theme the placeholder is dimmed to 80 percent opacity.
        AppTheme.light.observe(this) { light ->
            emptyLayout.alpha = if (light) 1.0F else 0.8F
        }
    }

    /**
     * There is one view type: every position gets a CallHistoryViewHolder.
     */
    class CallHistoryAdapter(
        pagingAdapterDiff: DiffUtil.ItemCallback<CallHistoryInfo>
    ) : PagingDataAdapter<CallHistoryInfo, RecyclerView.ViewHolder>(pagingAdapterDiff) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return CallHistoryViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is CallHistoryViewHolder) {
                // A null item, one not yet loaded, leaves the row as it was.
                getItem(position)?.let { holder.bind(it) }
            }
        }

    }

    class CallHistoryViewHolder(
        parent: ViewGroup,
        rootView: View = LayoutInflater.from(parent.context).inflate(
            R.layout.call_history_view_holder,
            parent, false
        ),
    ) : RecyclerView.ViewHolder(rootView) {

        private val avatar = rootView.findViewById<ImageView>(R.id.avatar)
        private val name = rootView.findViewById<TextView>(R.id.name)
        private val info = rootView.findViewById<TextView>(R.id.info)
        /**
         * This is the icon view; bind sets it from the data field item.callType, which has the
         * same name.
         */
        private val callType = rootView.findViewById<ImageView>(R.id.callType)

        init {
            // Registered once per holder in init, so a theme change recolors rows that are already
            // bound without rebinding them.
            AppTheme.light.observe(itemView.getLifecycleOwner()) { light ->
                itemView.setBackgroundResource(if (light) R.drawable.s_ffffff else R.drawable.s_151515)
                name.setTextColor(getColorInt(if (light) "#101418" else "#E9E9E9"))
                info.setTextColor(getColorInt(if (light) "#566470" else "#797979"))
            }
        }

        fun bind(item: CallHistoryInfo) {
            // The avatar is loaded at 40 by 40 dp with a circle crop.
            avatar.asyncLoad(
                item.profilePicture, getDp(40), getDp(40),
                getCircleCrop()
            )
            name.text = item.nickName
            // callType 2 is a video call, anything else a voice call; a call with no talk time
            // counts as not connected.
            val video = item.callType == 2
            // Example: callTime null becomes 0 and counts as not connected, while callTime 35
            // counts as connected.
            val connected = (item.callTime ?: 0) > 0
            // The two flags choose one of four icons: video or voice, each connected or failed.
            callType.setImageResource(
                if (video) {
                    if (connected) R.mipmap.call_status_video_ok else R.mipmap.call_status_video_fail
                } else {
                    if (connected) R.mipmap.call_status_audio_ok else R.mipmap.call_status_audio_fail
                }
            )
            // Example: callType 2 with callTime 0 reads "视频通话 未接通 " followed by the invite time;
            // callType 1 with callTime 35 reads "语音通话 通话时长 " followed by the formatted duration
            // and then the invite time.
            info.text = CombineSpan().apply {
                add(if (video) "视频通话 " else "语音通话 ")
                // connectingTimeString is used only when the call connected, so it never formats a
                // null or zero duration here.
                add(if (connected) "通话时长 ${item.callTime.connectingTimeString} " else "未接通 ")
                // The invite time is appended on every row, connected or not.
                add(item.inviteTime.timeString)
            }

            // The listener is set again on every bind so it captures the current item; a row
            // without a memberId ignores taps.
            itemView.setupClickListener {
                val memberId = item.memberId ?: return@setupClickListener
                val intent = Intent(itemView.context, AtvChat::class.java)
                // The peer's id goes under the extra key userId, the same key AtvBestFriend uses
                // for AtvChat.
                intent.putExtra("userId", memberId)
                topActStartActivity(intent)
            }
        }

    }

}
