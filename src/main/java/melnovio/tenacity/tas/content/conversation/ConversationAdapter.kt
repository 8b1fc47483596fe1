/*
 * Feeds paged Conversation items to a RecyclerView, with every position getting a
 * ConversationViewHolder whatever its viewType.
 */
package melnovio.tenacity.tas.content.conversation

import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import io.rong.imlib.model.Conversation

class ConversationAdapter(
    pagingAdapterDiff: DiffUtil.ItemCallback<Conversation>,
) : PagingDataAdapter<Conversation, RecyclerView.ViewHolder>(pagingAdapterDiff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ConversationViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ConversationViewHolder) {
            // A null item, as for a placeholder position, is not bound, so the holder keeps
            // whatever it last showed.
            getItem(position)?.let {
                holder.bind(it)
            }
        }
    }

}
