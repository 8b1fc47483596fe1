/*
 * Pages feed items into a list where each item with a negative dynamicId becomes a top header row,
 * and all other items become feed rows. Actions from feed rows pass through a fixed callback to
 * the settable listener.
 */
package melnovio.tenacity.tas.content.user

import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import melnovio.tenacity.tas.content.feed.FeedViewHolder
import melnovio.tenacity.tas.model.FeedDetailInfo

class UserFeedAdapter(pagingAdapterDiff: DiffUtil.ItemCallback<FeedDetailInfo>)
    : PagingDataAdapter<FeedDetailInfo, RecyclerView.ViewHolder>(pagingAdapterDiff) {

    var listener: ((String, Any?) -> Unit)? = null

    /**
     * The holder keeps this fixed lambda, which reads listener only when an action fires, so a
     * listener set or replaced after the holders exist still receives events.
     */
    private val callback: (String, Any?) -> Unit = { action, data ->
        listener?.invoke(action, data)
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        // A null item, such as a paging placeholder, counts as a dynamicId of 0 and so gets the
        // feed type 0.
        return if ((item?.dynamicId ?: 0) < 0) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) UserTopViewHolder(parent) else FeedViewHolder(parent, true, callback)
    }

    /**
     * A null item leaves the holder's earlier content unchanged, since bind is skipped.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is UserTopViewHolder) {
            val item = getItem(position)
            if (item != null) {
                holder.bind(item)
            }
        } else if (holder is FeedViewHolder) {
            val item = getItem(position)
            if (item != null) {
                holder.bind(item)
            }
        }
    }
}
