/*
 * Binds one user row: a circular avatar, the nickname, a one-line summary and a say-hello button.
 * Tapping the row opens AtvUser2 with the userId. Tapping the button sends "sayHelloByGirl" and
 * the userId through the adapter's callback. Each bind registers two observers on the item view's
 * lifecycle owner: one on the theme and one on loadingSayHello, each replacing the observer from
 * the bind before.
 */
package melnovio.tenacity.tas.content.explore

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.user.AtvUser2
import melnovio.tenacity.tas.model.UserInfo
import core.drawable
import core.AppTheme
import core.CombineSpan
import core.activeTimeString
import core.asyncLoad
import core.circleCrop
import core.dp
import core.getColorInt
import core.getLifecycleOwner
import core.setupClickListener
import core.topActStartActivity

class ExploreBoyUserViewHolder(
    parent: ViewGroup,
    private val callback: (String, Any?) -> Unit,
    rootView: View = LayoutInflater.from(parent.context)
        .inflate(R.layout.explore_boy_user_view_holder, parent, false),
) : RecyclerView.ViewHolder(rootView) {

    private val avatar: ImageView = rootView.findViewById(R.id.avatar)
    private val name: TextView = rootView.findViewById(R.id.name)
    private val info: TextView = rootView.findViewById(R.id.info)
    private val menuSayHello: View = rootView.findViewById(R.id.menuSayHello)

    fun bind(item: UserInfo) {
        // The tag holds the userId of the item shown now, so the loadingSayHello observer compares
        // against the current row even after recycling.
        menuSayHello.tag = item.userId

        avatar.asyncLoad(item.profilePicture, 40.dp, 40.dp, circleCrop)
        name.text = item.nickName

        // Example: age 25, height 170 and online status 1 build "[在线] 25岁  170cm " followed by
        // memberDescribe; a null or zero age or height is left out.
        CombineSpan().let { builder ->
            if (item.onlineStatus == 1) {
                builder.add("[在线] ")
            } else {
                val onlineTimeAgo = item.onlineTimeAgo
                val lastOnlineTime = item.lastOnlineTime
                // onlineTimeAgo wins when both are set; if neither is set, no activity text is
                // added.
                if (onlineTimeAgo != null) {
                    builder.add("${activeTimeString(onlineTimeAgo)} ")
                } else if (lastOnlineTime != null) {
                    // lastOnlineTime is taken as epoch milliseconds, and the elapsed span is what
                    // gets formatted.
                    builder.add("${activeTimeString(System.currentTimeMillis() - lastOnlineTime)} ")
                }
            }
            item.age?.let {
                if (it > 0) builder.add("$it" + "岁 ")
            }
            item.height?.let {
                if (it > 0) builder.add(" ${it}cm ")
            }
            item.memberDescribe?.let {
                if (it.isNotEmpty()) {
                    builder.add(it)
                }
            }
            info.text = builder
        }

        itemView.setupClickListener {
            val intent = Intent(itemView.context, AtvUser2::class.java)
            intent.putExtra("userId", item.userId)
            topActStartActivity(intent)
        }

        // Only chatUpStatus 0 shows the button.
        menuSayHello.visibility = if (item.chatUpStatus == 0) View.VISIBLE else View.GONE

        menuSayHello.setupClickListener {
            callback("sayHelloByGirl", item.userId)
        }

        // A rebind replaces the observers of the bind before it.
        AppTheme.light.removeObservers(itemView.getLifecycleOwner())
        AppTheme.light.observe(itemView.getLifecycleOwner()) { light ->
            itemView.setBackgroundResource(
                if (light) R.drawable.s_ffffff else R.drawable.s_151515
            )
            name.setTextColor(getColorInt(if (light) "#101418" else "#E9E9E9"))
            info.setTextColor(getColorInt(if (light) "#566470" else "#797979"))
        }

        loadingSayHello.removeObservers(itemView.getLifecycleOwner())
        // Same replace-then-observe order as the theme observer, so a recycled holder does not
        // stack observers.
        loadingSayHello.observe(itemView.getLifecycleOwner()) { value ->
            menuSayHello.isEnabled = value != menuSayHello.tag
            menuSayHello.alpha = if (value != menuSayHello.tag) 1f else 0.5f
        }
    }
}
