/*
 * Shows one feed and its comments as a paged list, with an input bar for new comments. Row actions
 * from the adapter arrive as a key and an item and are routed to FeedDetailViewModel; a reply
 * action sets replyComment, which the send button passes on. When the view model signals a created
 * comment, the input and reply target reset and the list reloads; a global "refreshFeedDetail"
 * event also reloads it.
 */
package melnovio.tenacity.tas.content.feed

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.TitleLayout
import melnovio.tenacity.tas.content.chat.AtvChat
import melnovio.tenacity.tas.model.FeedCommentInfo
import melnovio.tenacity.tas.model.FeedDetailInfo

import core.PagingItemInfo
import core.SuperActivity
import core.event
import core.setupClickListener
import core.tip
import core.topActStartActivity

import java.io.Serializable

/**
 * A feed with its comments (extra "feedId"), and a bar to comment on it or reply to a comment.
 */
class AtvFeedDetail : SuperActivity() {

    /**
     * A missing extra gives feed id 0.
     */
    private val feedId by lazy { intent.getIntExtra("feedId", 0) }

    private val viewModel by lazy {
        ViewModelProvider(this, FeedDetailViewModel.Factory(feedId))[FeedDetailViewModel::class.java]
    }

    private val pagingAdapterDiff
        get() = object : DiffUtil.ItemCallback<PagingItemInfo>() {

            // Rows of any kind are matched by id and rebound when they are no longer equal.
            override fun areItemsTheSame(oldItem: PagingItemInfo, newItem: PagingItemInfo): Boolean =
                newItem.id == oldItem.id

            override fun areContentsTheSame(oldItem: PagingItemInfo, newItem: PagingItemInfo): Boolean =
                newItem == oldItem

        }

    private val adapter by lazy { FeedDetailAdapter(pagingAdapterDiff) }

    /**
     * The comment being replied to; null comments on the feed itself.
     */
    private var replyComment: FeedCommentInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_feed_detail)

        val topLayout = findViewById<TitleLayout>(R.id.topLayout)
        topLayout.loadingText.text = "动态详情"

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter

        val inputValue = findViewById<EditText>(R.id.inputValue)
        val send = findViewById<TextView>(R.id.send)
        val sendLoading = findViewById<View>(R.id.sendLoading)

        // Each key expects one item type, and a failed cast yields null: "like" and "reply" then
        // do nothing, while "delete", "sayHello" and "deleteComment" pass null to the view model.
        adapter.setListener { key, data ->
            when (key) {
                "like" -> (data as? FeedDetailInfo)?.let { viewModel.like(it) }
                "delete" -> viewModel.delete(data as? FeedDetailInfo)
                "sayHello" -> {
                    viewModel.sayHello(data as? FeedDetailInfo)
                    // After the greeting request is made, a chat with the feed's member is opened
                    // from the top activity.
                    val intent = Intent(this, AtvChat::class.java)
                        .putExtra("userId", (data as? FeedDetailInfo)?.memberId as Serializable?)
                    topActStartActivity(intent)
                }
                "reply" -> (data as? FeedCommentInfo)?.let {
                    replyComment = it
                    inputValue.hint = "回复 ${it.commentMemberNickName ?: ""}"
                }
                "deleteComment" -> viewModel.deleteComment(data as? FeedCommentInfo)
            }
        }

        send.setupClickListener {
            val content = inputValue.text.toString()
            // Blank input, such as only spaces, shows a tip and sends nothing.
            if (content.isBlank()) {
                tip("请输入内容")
                return@setupClickListener
            }
            // With replyComment set, its id makes this a reply; null posts the comment on the feed
            // itself.
            viewModel.requestFeedCommentCreate(content, replyComment?.id)
        }

        // While a comment is being created, the send button is disabled and the spinner shown, so
        // a second tap cannot post it again.
        viewModel.loadingComment.observe(this) { loading ->
            send.isEnabled = !loading
            sendLoading.visibility = if (loading) View.VISIBLE else View.GONE
        }

        // Resets the bar to its default hint and clears the reply target, so the next comment goes
        // to the feed unless another reply is chosen.
        viewModel.commentCreatedEvent.observe(this) {
            inputValue.setText("")
            inputValue.hint = "说点什么吧"
            replyComment = null
            adapter.refresh()
        }

        event.observe(this) {
            if (it == "refreshFeedDetail") {
                adapter.refresh()
            }
        }

        viewModel.pagingData.observe(this) { data ->
            adapter.submitData(lifecycle, data)
        }
    }
}
