/*
 * Shows a paged list of PagingItemInfo where each item's type picks its row: type 1 gets a top
 * holder, type 2 a comment holder, and anything else an EmptyHolderVH. getItemViewType turns the
 * type into a view type, onCreateViewHolder builds the matching holder, and onBindViewHolder binds
 * it. Both real holders get the shared callback, which passes events to the current listener.
 */
package melnovio.tenacity.tas.content.feed

import android.view.ViewGroup

import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import core.EmptyHolderVH
import core.PagingItemInfo

class FeedDetailAdapter(pagingAdapterDiff: DiffUtil.ItemCallback<PagingItemInfo>) :
    PagingDataAdapter<PagingItemInfo, RecyclerView.ViewHolder>(pagingAdapterDiff) {

    private var listener: ((String, Any?) -> Unit)? = null

    fun setListener(listener: ((String, Any?) -> Unit)?) {
        this.listener = listener
    }

    /**
     * The listener is looked up at call time, so setting or clearing it later also affects holders
     * that already exist.
     */
    private val callback: (String, Any?) -> Unit = { key: String, data: Any? ->
        listener?.invoke(key, data)
    }

    override fun getItemViewType(position: Int): Int {
        // A null placeholder item, or an unknown type such as 3, maps to 0 and becomes an empty
        // row.
        return when (getItem(position)?.type) {
            1 -> 1
            2 -> 2
            else -> 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // These cases must match the values returned by getItemViewType, so a new row type needs
        // an entry in both places.
        return when (viewType) {
            1 -> FeedDetailTopViewHolder(parent, callback)
            2 -> FeedDetailCommentViewHolder(parent, callback)
            else -> EmptyHolderVH(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FeedDetailTopViewHolder -> {
                val data = getItem(position)
                if (data != null) {
                    holder.bind(data)
                }
            }

            is FeedDetailCommentViewHolder -> {
                val data = getItem(position)
                if (data != null) {
                    holder.bind(data)
                }
            }

            else -> {
                // EmptyHolderVH
            }
        }
    }
}
