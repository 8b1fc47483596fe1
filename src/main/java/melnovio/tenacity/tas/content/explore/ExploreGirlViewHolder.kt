/*
 * Binds one user record into a grid cell sized from the screen width, with an optional
 * age-and-height line and an optional description line. Tapping the cell opens AtvUser2 for that
 * user. Tapping sayVideoLayout passes "sayVideoByBoy" and the user's id to the constructor's
 * callback, so the list's owner decides what that action does.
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
import core.CombineSpan
import core.asyncLoad
import core.getDp
import core.getScreenWidth
import core.setupClickListener
import core.topActStartActivity

class ExploreGirlViewHolder(parent: ViewGroup, private val callback: (String, Any) -> Unit, rootView: View =
    LayoutInflater.from(parent.context).inflate(R.layout.explore_girl_view_holder, parent, false)) :
    RecyclerView.ViewHolder(rootView) {

    private val avatar: ImageView = rootView.findViewById(R.id.avatar)
    private val name: TextView = rootView.findViewById(R.id.name)
    private val info: TextView = rootView.findViewById(R.id.info)
    private val info2: TextView = rootView.findViewById(R.id.info2)
    private val sayVideoLayout: View = rootView.findViewById(R.id.sayVideoLayout)

    /**
     * Each bind resizes the avatar and resets both click listeners, so a recycled holder acts on
     * the item it now shows.
     */
    fun bind(item: UserInfo) {
        // Two cells share the width left after getDp(28) is taken off. For example, a 1080-pixel
        // screen with getDp(28) at 84 gives w = 498 and h = (498 / 0.718f).toInt() = 693.
        val w = (getScreenWidth() - getDp(28))/2
        val h = (w/0.718f).toInt()

        avatar.layoutParams =  avatar.layoutParams.apply {
            width = w
            height = h
        }

        avatar.asyncLoad(item.profilePicture, w, h)
        name.text = item.nickName

        // A null, zero or negative age or height counts as absent; the info line is hidden only
        // when both are absent.
        val hasAge = item.age?.let { it > 0 } ?: false
        val hasHeight = item.height?.let { it > 0 } ?: false
        info.visibility = if (hasAge || hasHeight) View.VISIBLE else View.GONE

        val csb = CombineSpan()
        if (hasAge) {
            csb.add("${item.age}岁 ")
        }
        if (hasHeight) {
            csb.add("${item.height}cm")
        }

        info.text = csb

        // A null or empty description hides the second line.
        val hasRemark = item.memberDescribe.isNullOrEmpty().not()
        info2.visibility = if (hasRemark) View.VISIBLE else View.GONE
        info2.text = item.memberDescribe

        itemView.setupClickListener {
            val intent = Intent(itemView.context, AtvUser2::class.java)
            intent.putExtra("userId", item.userId)
            topActStartActivity(intent)
        }
        sayVideoLayout.setupClickListener {
            callback("sayVideoByBoy", item.userId)
        }
    }
}
