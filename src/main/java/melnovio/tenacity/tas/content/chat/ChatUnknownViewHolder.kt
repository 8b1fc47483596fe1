package melnovio.tenacity.tas.content.chat

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A blank row for placeholders and message types the chat has no bubble for. It is never bound.
 */
class ChatUnknownViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(View(parent.context))
