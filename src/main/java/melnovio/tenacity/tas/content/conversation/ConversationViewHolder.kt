/*
 * Turns one Conversation into a list row. The targetId picks which avatar variant shows, whether a
 * flag or an arrow appears, and which screen a click opens. The row also gets its title,
 * latest-message preview, time and capped unread badge, and it recolors on each AppTheme.light
 * value. Every bind sets every visibility again, so a recycled row keeps nothing from its previous
 * item.
 */
package melnovio.tenacity.tas.content.conversation

import android.content.Intent
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.AtvBestFriend
import melnovio.tenacity.tas.content.AtvCallHistory
import melnovio.tenacity.tas.content.AtvNoReplyYetUser
import melnovio.tenacity.tas.content.AtvSysMessage
import melnovio.tenacity.tas.content.chat.AtvChat
import core.drawable
import core.colorInt
import core.AppTheme
import core.asyncLoad
import core.circleCrop
import core.customerMemberId
import core.getColorInt
import core.getConversationTimeString
import core.getDp
import core.getLifecycleOwner
import core.printInfo
import core.setupClickListener
import core.topActStartActivity
import core.SignalSDK
import io.rong.imlib.model.Conversation
import java.io.Serializable

/**
 * By default rootView is inflated against parent without being attached, which RecyclerView
 * expects; the child views below are looked up once per holder and reused on each bind.
 */
class ConversationViewHolder(
    parent: ViewGroup,
    rootView: View = LayoutInflater.from(parent.context)
        .inflate(R.layout.conversation_view_holder, parent, false)
) : RecyclerView.ViewHolder(rootView) {

    private val avatar = rootView.findViewById<ImageView>(R.id.avatar)
    private val avatarSystem = rootView.findViewById<View>(R.id.avatarSystem)
    private val avatarBestFriend = rootView.findViewById<View>(R.id.avatarBestFriend)
    private val avatarNoReplyYetUser = rootView.findViewById<View>(R.id.avatarNoReplyYetUser)
    private val avatarCallHistory = rootView.findViewById<View>(R.id.avatarCallHistory)
    private val flag = rootView.findViewById<TextView>(R.id.flag)
    private val name = rootView.findViewById<TextView>(R.id.name)
    private val lastMessage = rootView.findViewById<TextView>(R.id.lastMessage)
    private val time = rootView.findViewById<TextView>(R.id.time)
    private val unreadCount = rootView.findViewById<TextView>(R.id.unreadCount)
    private val itemLayout = rootView.findViewById<View>(R.id.itemLayout)
    private val arrow = rootView.findViewById<ImageView>(R.id.arrow)

    fun bind(item: Conversation) {
        printInfo { "ConversationViewHolder bind ${item.targetId} ${item.conversationTitle} ${item.latestMessage}" }
        // Non-positive target ids are built-in entries: -1 system messages, -2 best friends,
        // -3 users without reply yet, -4 call history
        avatarSystem.isVisible = item.targetId == CID_SYSTEM
        avatarBestFriend.isVisible = item.targetId == CID_BEST_FRIEND
        avatarNoReplyYetUser.isVisible =
            item.targetId == CID_NO_REPLY_YET_USR
        avatarCallHistory.isVisible =
            item.targetId == CID_CALL_HISTORY
        // Only a positive numeric id loads a 60dp circle-cropped portrait; built-in entries and
        // ids that do not parse as Int hide the avatar.
        if ((item.targetId.toIntOrNull() ?: 0) > 0) {
            avatar.isVisible = true
            avatar.asyncLoad(
                item.portraitUrl,
                getDp(60),
                getDp(60),
                circleCrop,
            )
        } else {
            avatar.isVisible = false
        }
        // The flag label shows for the system entry and for the conversation whose target is
        // customerMemberId.
        flag.isVisible = item.targetId == CID_SYSTEM || item.targetId == customerMemberId
        // This is set before the two lines below because they read it: rows with an arrow hide the
        // preview and the time.
        arrow.isVisible = item.targetId == CID_BEST_FRIEND ||
                item.targetId == CID_NO_REPLY_YET_USR ||
                item.targetId == CID_CALL_HISTORY
        lastMessage.isVisible = !arrow.isVisible
        time.isVisible = !arrow.isVisible
        name.text = item.conversationTitle
        lastMessage.text = item.latestMessage?.let { SignalSDK.getSimpleString(it) }
        // An operation time of zero shows no timestamp instead of a formatted one.
        time.text = if (item.operationTime == 0L) "" else
            getConversationTimeString(item.operationTime)
        // Counts above 99 are capped in the text, so 150 shows "99+"; a count of zero still gets
        // the text "0" but is hidden by the next line.
        unreadCount.text =
            if (item.unreadMessageCount > 99) "99+" else item.unreadMessageCount.toString()
        unreadCount.isVisible = item.unreadMessageCount > 0
        // The lambda captures this bind's item. Any target id other than the four built-in ones,
        // including a non-numeric one, opens the chat screen.
        itemView.setupClickListener {
            when (item.targetId) {
                CID_SYSTEM -> topActStartActivity(Intent(it.context, AtvSysMessage::class.java))
                CID_BEST_FRIEND -> topActStartActivity(Intent(it.context, AtvBestFriend::class.java))
                CID_NO_REPLY_YET_USR -> topActStartActivity(Intent(it.context, AtvNoReplyYetUser::class.java))
                CID_CALL_HISTORY -> topActStartActivity(Intent(it.context, AtvCallHistory::class.java))
                else -> {
                    val intent = Intent(it.context, AtvChat::class.java)
                    // The cast selects the Serializable overload of putExtra; an id that does not
                    // parse as Int puts a null extra.
                    intent.putExtra("userId", item.targetId.toIntOrNull() as Serializable?)
                    topActStartActivity(intent)
                }
            }
        }
        // Colors follow AppTheme.light, where true selects the light palette and false the dark
        // one. A rebind replaces the observer of the bind before it.
        AppTheme.light.removeObservers(itemView.getLifecycleOwner())
        AppTheme.light.observe(itemView.getLifecycleOwner()) {
            printInfo { "AppTheme.light.observe ConversationViewHolder $it" }
            itemLayout.setBackgroundResource(
                if (it) R.drawable.s_ffffff else R.drawable.s_151515
            )
            // Name, flag and arrow share one color pair, and lastMessage and time share another,
            // so a palette change means editing each matching pair.
            name.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            lastMessage.setTextColor(if (it) "#566470".getColorInt() else "#797979".getColorInt())
            time.setTextColor(if (it) "#566470".getColorInt() else "#797979".getColorInt())
            flag.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            flag.setBackgroundResource(if (it) R.drawable.z_f5f5f5_10 else R.drawable.z_333333_10)
            arrow.imageTintList = ColorStateList.valueOf(
                if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt()
            )
        }
    }

}
