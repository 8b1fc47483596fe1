/*
 * Shows paged FeedDetailInfo items as FeedViewHolder rows. Every row shares one callback that
 * passes (key, data) events to the listener that is current when the event fires.
 */
package melnovio.tenacity.tas.content.feed

import android.view.ViewGroup

import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import melnovio.tenacity.tas.model.FeedDetailInfo

class FeedAdapter(pagingAdapterDiff: DiffUtil.ItemCallback<FeedDetailInfo>) :
    PagingDataAdapter<FeedDetailInfo, RecyclerView.ViewHolder>(pagingAdapterDiff) {

    private var listener: ((String, Any?) -> Unit)? = null

    fun setListener(listener: ((String, Any?) -> Unit)?) {
        this.listener = listener
    }

    /**
     * The listener is read each time the callback runs, so rows built before setListener still
     * reach a listener set later. While no listener is set, events are dropped.
     */
    private val callback: (String, Any?) -> Unit = { key: String, data: Any? ->
        listener?.invoke(key, data)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return FeedViewHolder(parent, false, callback)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FeedViewHolder -> {
                val data = getItem(position)
                // getItem returns null for placeholders that are not yet loaded, so those rows are
                // left unbound.
                if (data != null) {
                    holder.bind(data)
                }
            }
        }
    }
}
