/*
 * Shows one received text chat message in a RecyclerView row. The constructor inflates the row
 * layout and looks up its views once, and bind refills them from an instant-messaging Message
 * whenever the row is reused. bind sets the full time label and shows or hides the timeline and
 * top spacing views from flags in the message's extra string, then builds a body of the text
 * followed by a smaller, recolored short time.
 */
package melnovio.tenacity.tas.content.chat

import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melnovio.tenacity.tas.R

import core.chatTimeShortString
import core.CombineSpan
import core.getChatTimeShortString
import core.getChatTimeString
import core.getColorInt

import io.rong.imlib.model.Message
import io.rong.message.TextMessage

class ChatReceiverTextViewHolder(
    parent: ViewGroup,
    rootView: View = LayoutInflater.from(parent.context)
        .inflate(R.layout.chat_receiver_text_view_holder, parent, false)
) : RecyclerView.ViewHolder(rootView) {

    private val value: TextView = rootView.findViewById(R.id.value)
    private val paddingTop: View = rootView.findViewById(R.id.paddingTop)
    private val timestamp: TextView = rootView.findViewById(R.id.timestamp)

    fun bind(item: Message) {
        timestamp.text = getChatTimeString(item.sentTime)
        // A flag counts when the extra string contains it, so a null extra hides the view; both
        // VISIBLE and GONE are set on every bind because a recycled holder keeps the previous
        // row's state.
        timestamp.visibility = if (item.extra?.contains(extraTimeline) == true) View.VISIBLE else View.GONE
        paddingTop.visibility = if (item.extra?.contains(extraPaddingTop) == true) View.VISIBLE else View.GONE

        val content = item.content
        // Content that is not a TextMessage shows a fixed placeholder string instead of failing.
        val info = if (content is TextMessage) content.content else "未处理"
        value.text = CombineSpan().apply {
            add(info)
            add(" ")
            // The short time follows a space and is recolored and scaled to 0.6 of the body size,
            // so a 15sp body gives a 9sp time.
            add(item.sentTime.chatTimeShortString, listOf(
                ForegroundColorSpan(getColorInt("#5b8f43")),
                RelativeSizeSpan(0.6f)
            ))
        }
    }
}
