/*
 * Row holder that inflates stream_message_view_holder without attaching it to the parent, which is
 * left to RecyclerView, and writes each bound message into that layout's TextView.
 */
package melnovio.tenacity.tas.content.stream

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import melnovio.tenacity.tas.R

class StreamMessageViewHolder(
    parent: ViewGroup,
    rootView: View = LayoutInflater.from(parent.context).inflate(
        R.layout.stream_message_view_holder,
        parent,
        false
    )
) : RecyclerView.ViewHolder(rootView) {

    /**
     * Looked up once per holder, so bind does no view search.
     */
    private val text = itemView.findViewById<TextView>(R.id.text)

    fun bind(item: CharSequence) {
        text.text = item
    }
}
