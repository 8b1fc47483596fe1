/*
 * Renders one outgoing text message in a RecyclerView row. bind toggles the full timestamp and the
 * top spacer from markers in the message's extra string. It then sets a single spanned text on the
 * bubble: the message body, a space, a shrunken short time and a green-tinted send-status icon
 * appended last.
 */
package melnovio.tenacity.tas.content.chat

import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import melnovio.tenacity.tas.R

import core.CombineSpan
import core.getChatTimeShortString
import core.getChatTimeString
import core.getColorInt
import core.getTintedDrawable

import io.rong.imlib.model.Message
import io.rong.message.TextMessage

class ChatSenderTextViewHolder(parent: ViewGroup, rootView: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_sender_text_view_holder, parent, false)) :
	RecyclerView.ViewHolder(rootView) {

	private val value = rootView.findViewById<TextView>(R.id.value)
	private val paddingTop = rootView.findViewById<View>(R.id.paddingTop)
	private val timestamp = rootView.findViewById<TextView>(R.id.timestamp)

	fun bind(item: Message) {
		timestamp.text = getChatTimeString(item.sentTime)
		timestamp.isVisible = item.extra?.contains(extraTimeline) == true
		// A null extra hides both views. Each bind sets visibility explicitly because holders are
		// reused.
		paddingTop.isVisible = item.extra?.contains(extraPaddingTop) == true

		val content = item.content
		// Only TextMessage bodies are shown, and any other content type gets the fixed placeholder
		// string.
		val valueText = if (content is TextMessage) {
			content.content
		} else {
			"未处理"
		}


		// All four branches share one green tint: SENT, READ and FAILED get their own icons, and
		// every other status gets the sending icon.
		val statusSpan = when (item.sentStatus) {
			Message.SentStatus.SENT -> {
				// 消息已发送，但是没有发到对方手上
				ImageSpan(getTintedDrawable(R.mipmap.sent_status_sent, getColorInt("#45c149")), DynamicDrawableSpan.ALIGN_BOTTOM)
			}
			Message.SentStatus.READ -> {
				// 消息已读状态，表示消息已经成功到达对方并且被阅读
				ImageSpan(getTintedDrawable(R.mipmap.sent_status_received, getColorInt("#45c149")), DynamicDrawableSpan.ALIGN_BOTTOM)
			}
			Message.SentStatus.FAILED -> {
				// 消息发送失败状态
				ImageSpan(getTintedDrawable(R.mipmap.sent_status_failed, getColorInt("#45c149")), DynamicDrawableSpan.ALIGN_BOTTOM)
			}
			else -> {
				// 消息正在发送的状态
				ImageSpan(getTintedDrawable(R.mipmap.sent_status_sending, getColorInt("#45c149")), DynamicDrawableSpan.ALIGN_BOTTOM)
			}
		}

		value.text = CombineSpan().apply {
			add(valueText)
			add(" ")
			add(getChatTimeShortString(item.sentTime), listOf(ForegroundColorSpan(getColorInt("#5b8f43")), RelativeSizeSpan(0.6f)))
			// The word is only a carrier for the ImageSpan, which draws the icon in its place.
			add("sentStatus", statusSpan)
		}
	}
}
