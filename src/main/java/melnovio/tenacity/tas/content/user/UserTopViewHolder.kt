/*
 * Row holder that inflates a UserTopLayout and binds it from a feed item.
 */
package melnovio.tenacity.tas.content.user

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.FeedDetailInfo

class UserTopViewHolder(
    parent: ViewGroup,
    rootView: View = LayoutInflater.from(parent.context)
        .inflate(R.layout.user_top_view_holder, parent, false)
) :
    RecyclerView.ViewHolder(rootView) {

    private val userTop = rootView.findViewById<UserTopLayout>(R.id.userTop)

    /**
     * Passes the item's dynamicId with its sign flipped, so a dynamicId of -7 binds 7.
     */
    fun bind(item: FeedDetailInfo) {
        userTop.bind(item.dynamicId * -1)
    }
}
