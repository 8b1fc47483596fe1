/*
 * Binds a grid tile with a sized image, the nickname, an age and height line, a description line
 * and a video button. The tile width is half the screen minus margins, and the height comes from a
 * fixed ratio. Both are set before the image loads, so it is requested at that size. Tapping the
 * tile opens AtvUser2 with the userId. Tapping sayVideoLayout sends "sayVideoByBoy" and the userId
 * through the callback.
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
import core.dp
import core.screenWidth
import core.setupClickListener
import core.topActStartActivity

class ExploreGirlShortViewHolder(
    parent: ViewGroup,
    private val callback: (String, Any?) -> Unit,
    rootView: View = LayoutInflater.from(parent.context)
        .inflate(R.layout.explore_girl_view_holder, parent, false),
) : RecyclerView.ViewHolder(rootView) {

    private val avatar: ImageView = rootView.findViewById(R.id.avatar)
    private val name: TextView = rootView.findViewById(R.id.name)
    private val info: TextView = rootView.findViewById(R.id.info)
    private val info2: TextView = rootView.findViewById(R.id.info2)
    private val sayVideoLayout: View = rootView.findViewById(R.id.sayVideoLayout)

    fun bind(item: UserInfo) {
        // Example: screenWidth 1080 and 28.dp equal to 84 give w 498 and h 693.6. Then h2 is 693.6
        // × 0.85, truncated to 589.
        val w = (screenWidth - 28.dp) / 2
        val h = (w / 0.718f)
        val h2 = (h + (h * -(0.15f))).toInt()
        val layoutParams = avatar.layoutParams
        layoutParams.width = w
        layoutParams.height = h2
        avatar.layoutParams = layoutParams

        avatar.asyncLoad(item.profilePicture, w, h2)
        name.text = item.nickName
        // Hidden when age and height are both null or zero, so an empty line takes no space.
        info.visibility = if ((item.age ?: 0) > 0 || (item.height ?: 0) > 0) View.VISIBLE else View.GONE
        CombineSpan().let { builder ->
            (item.age ?: 0).let {
                if (it > 0) builder.add("$it" + "岁 ")
            }
            (item.height ?: 0).let {
                if (it > 0) builder.add("${it}cm")
            }
            info.text = builder
        }
        // A null or empty memberDescribe hides this line.
        info2.visibility = if (item.memberDescribe?.isNotEmpty() == true) View.VISIBLE else View.GONE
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
