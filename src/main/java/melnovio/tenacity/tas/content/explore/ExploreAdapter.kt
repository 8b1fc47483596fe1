/*
 * Shows a paged list of UserInfo rows, picking one of four row kinds from the position and the
 * current user's selfInfo gender. getItemViewType picks a number, onCreateViewHolder turns it into
 * a holder, and onBindViewHolder binds the paged item according to the holder's class. Every
 * holder gets the same callback, which forwards its key and data to whatever listener is set at
 * that moment, so the listener can be set or replaced after the holders exist.
 */
package melnovio.tenacity.tas.content.explore

import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import melnovio.tenacity.tas.model.UserInfo
import melnovio.tenacity.tas.selfInfo
import core.UnknownViewHolder

class ExploreAdapter(pagingAdapterDiff: DiffUtil.ItemCallback<UserInfo>) :
    PagingDataAdapter<UserInfo, RecyclerView.ViewHolder>(pagingAdapterDiff) {

    /**
     * Set by the screen; while it is null, events from the rows are dropped.
     */
    var listener: ((String, Any?) -> Unit)? = null

    private val callback: (String, Any?) -> Unit = { key, data ->
        listener?.invoke(key, data)
    }

    /**
     * Example: gender 1 at position 0 gives 0, and gender 2 gives 1 at every position; otherwise
     * positions 1, 3 and 5 give 3 and the rest give 2.
     */
    override fun getItemViewType(position: Int): Int {
        return if (selfInfo?.gender == 1 && position == 0) {
            0
        } else {
            if (selfInfo?.gender == 2) {
                1
            } else if (position == 1 || position == 3 || position == 5) {
                3
            } else {
                2
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            UnknownViewHolder(parent)
        } else if (viewType == 2) {
            ExploreGirlViewHolder(
                parent,
                callback = callback
            )
        } else if (viewType == 3) {
            ExploreGirlShortViewHolder(
                parent,
                callback = callback
            )
        } else {
            // Type 1, and any type not matched above, lands here.
            ExploreBoyUserViewHolder(
                parent,
                callback = callback
            )
        }
    }

    /**
     * Type-0 holders match no branch and stay unbound, and a null item is skipped.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ExploreBoyUserViewHolder) {
            getItem(position)?.let {
                holder.bind(it)
            }
        } else if (holder is ExploreGirlViewHolder) {
            getItem(position)?.let {
                holder.bind(it)
            }
        } else if (holder is ExploreGirlShortViewHolder) {
            getItem(position)?.let {
                holder.bind(it)
            }
        }
    }
}
