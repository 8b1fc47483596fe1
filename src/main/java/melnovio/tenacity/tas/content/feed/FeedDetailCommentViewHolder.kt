/*
 * Shows one comment row from a FeedCommentInfo carried in PagingItemInfo.data: avatar, name and
 * time line, content text, and a menu only the author sees. Colors follow AppTheme.light, which is
 * observed in init on the lifecycle owner obtained from the root view, so the row recolors when
 * the theme changes. Tapping the row sends "reply" and the menu's one entry sends "deleteComment",
 * both through the callback with the comment. Tapping the avatar opens AtvUser2 for the comment's
 * memberId.
 */
package melnovio.tenacity.tas.content.feed

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.selfId
import melnovio.tenacity.tas.content.PopSheet
import melnovio.tenacity.tas.content.user.AtvUser2
import melnovio.tenacity.tas.model.FeedCommentInfo

import core.feedTimeString
import core.drawable
import core.colorInt
import core.AppTheme
import core.CombineSpan
import core.PagingItemInfo
import core.asyncLoad
import core.circleCrop
import core.dp
import core.getColorInt
import core.getLifecycleOwner
import core.setupClickListener
import core.topActStartActivity

class FeedDetailCommentViewHolder(
    parent: ViewGroup,
    private val callback: (String, Any?) -> Unit,
    rootView: View = LayoutInflater
        .from(parent.context).inflate(R.layout.feed_detail_comment_view_holder, parent, false)
) : RecyclerView.ViewHolder(rootView) {

    private val avatar: ImageView = rootView.findViewById(R.id.avatar)
    private val title: TextView = rootView.findViewById(R.id.title)
    private val menus: ImageView = rootView.findViewById(R.id.menus)
    private val content: TextView = rootView.findViewById(R.id.content)
    private val underline: View = rootView.findViewById(R.id.underline)

    /**
     * The observer is registered once per holder rather than in bind, so recycling the holder
     * never adds extra observers. The colors do not depend on which item is bound.
     */
    init {
        AppTheme.light.observe(rootView.getLifecycleOwner()) { light ->
            avatar.setBackgroundResource(if (light) R.drawable.z_f5f5f5_oval else R.drawable.z_999999_oval)
            title.setTextColor(if (light) "#566470".getColorInt() else "#797979".getColorInt())
            content.setTextColor(if (light) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            underline.setBackgroundColor(if (light) "#d7dde2".getColorInt() else "#444444".getColorInt())
        }
    }


    fun bind(data: PagingItemInfo) {
        // If data is not a FeedCommentInfo, bind returns early, and the row keeps whatever an
        // earlier bind put in it.
        val commentInfo = data.data as? FeedCommentInfo ?: return
        // Click listeners are reset on every bind so their closures capture this comment, not one
        // from a position the holder showed before.
        itemView.setupClickListener {
            callback.invoke("reply", commentInfo)
        }

        avatar.setupClickListener { view ->
            val intent = Intent(view.context, AtvUser2::class.java)
            intent.putExtra("userId", commentInfo.memberId)
            topActStartActivity(intent)
        }

        avatar.asyncLoad(commentInfo.profilePicture, 40.dp, 40.dp, circleCrop)

        // The title is the nickname and the formatted create time, joined by a single space.
        title.text = CombineSpan().apply {
            append(commentInfo.commentMemberNickName)
            append(" ")
            append(commentInfo.createTime.feedTimeString)
        }

        content.text = commentInfo.commentContent

        // The menu shows only when the comment's memberId equals selfId. GONE also removes the
        // space the menu takes up.
        menus.visibility = if (commentInfo.memberId == selfId) View.VISIBLE else View.GONE

        menus.setupClickListener {
            PopSheet.Builder(itemView.context)
                .addMenu("删除") { _, _ ->
                    callback.invoke("deleteComment", commentInfo)
                }
                .create()
                .show()
        }
    }
}
