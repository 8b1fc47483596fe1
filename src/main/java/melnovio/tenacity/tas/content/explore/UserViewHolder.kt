/*
 * Binds one user into a list row showing a 40dp circular avatar, the nickname and one info line
 * built from online state, age, height and description. The row's colors follow AppTheme.light
 * through the view's lifecycle owner and are set once in init rather than on each bind. Tapping
 * the row opens AtvUser2 with the user's id.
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
import core.asyncLoad
import core.getColorInt
import core.getCircleCrop
import core.getDp
import core.getLifecycleOwner
import core.activeTimeString
import core.setupClickListener
import core.topActStartActivity

class UserViewHolder(parent: ViewGroup, rootView: View =
    LayoutInflater.from(parent.context).inflate(R.layout.unit_user, parent, false)) :
    RecyclerView.ViewHolder(rootView) {

    private val avatar: ImageView = rootView.findViewById(R.id.avatar)
    private val name: TextView = rootView.findViewById(R.id.name)
    private val info: TextView = rootView.findViewById(R.id.info)

    init {
        // The observer is added once per holder, and bind never touches colors, so a theme change
        // repaints rows that are already bound.
        AppTheme.light.observe(rootView.getLifecycleOwner()) { light ->
            itemView.setBackgroundResource(if (light) R.drawable.s_ffffff else R.drawable.s_151515)
            name.setTextColor(getColorInt(if (light) "#101418" else "#E9E9E9"))
            info.setTextColor(getColorInt(if (light) "#566470" else "#797979"))
        }
    }

    fun bind(item: UserInfo) {

        avatar.asyncLoad(item.profilePicture, getDp(40), getDp(40), getCircleCrop())
        name.text = item.nickName

        val csb = CombineSpan()

        // An onlineStatus of 1 shows the online marker. Otherwise onlineTimeAgo wins over
        // lastOnlineTime, and with neither, no time is shown.
        val onlineStatus = item.onlineStatus
        if (onlineStatus == 1) {
            csb.add("[在线] ")
        } else {
            val onlineTimeAgo = item.onlineTimeAgo
            val lastOnlineTime = item.lastOnlineTime
            when {
                onlineTimeAgo != null -> csb.add("${activeTimeString(onlineTimeAgo)} ")
                // lastOnlineTime is subtracted from System.currentTimeMillis(), so it must be in
                // epoch milliseconds; a value 90,000 below now passes 90000 to activeTimeString.
                lastOnlineTime != null -> csb.add("${activeTimeString(System.currentTimeMillis()
                    - lastOnlineTime)} ")
            }
        }

        // Null, zero and negative ages and heights are skipped, and the description is added only
        // when non-empty.
        if (item.age?.let { it > 0 } == true) {
            csb.add("${item.age}岁 ")
        }
        if (item.height?.let { it > 0 } == true) {
            csb.add(" ${item.height}cm ")
        }
        if (item.memberDescribe.isNullOrEmpty().not()) {
            csb.add("${item.memberDescribe}")
        }


        info.text = csb

        itemView.setupClickListener {
            val intent = Intent(itemView.context, AtvUser2::class.java)
            intent.putExtra("userId", item.userId)
            topActStartActivity(intent)
        }
    }
}
