/*
 * Renders one outgoing gift message in a RecyclerView row. bind toggles the full timestamp and the
 * top spacer from markers in the message's extra string, then loads the gift picture. It finishes
 * by setting one spanned text that holds the gift line, a shrunken short time and a send-status
 * icon.
 */
package melnovio.tenacity.tas.content.chat

import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.AppGiftMessage

import core.CombineSpan
import core.asyncLoad
import core.getChatTimeShortString
import core.getChatTimeString
import core.getColorInt
import core.getDp
import core.getTintedDrawable

import io.rong.imlib.model.Message

class ChatSenderGiftViewHolder(parent: ViewGroup, rootView: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_sender_gift_view_holder, parent, false)) :
	RecyclerView.ViewHolder(rootView) {

	private val value = rootView.findViewById<TextView>(R.id.value)
	private val paddingTop = rootView.findViewById<View>(R.id.paddingTop)
	private val timestamp = rootView.findViewById<TextView>(R.id.timestamp)

	private val image = rootView.findViewById<ImageView>(R.id.image)

	fun bind(item: Message) {

		timestamp.text = getChatTimeString(item.sentTime)
		// These are substring checks on the extra string, and a null extra hides both views.
		// Visibility is set on every bind because the holder is reused.
		timestamp.isVisible = item.extra?.contains(extraTimeline) == true
		paddingTop.isVisible = item.extra?.contains(extraPaddingTop) == true

		val content = item.content
		// Both branches set visibility so that a reused holder cannot keep showing an earlier
		// gift's picture.
		if (content is AppGiftMessage) {
			image.isVisible = true
			image.asyncLoad(content.giftImgUrl, getDp(100), getDp(100))
		} else {
			image.isVisible = false
		}

		// The red gift name sits between the fixed prefix and the count, which is always x1 here.
		// Any other content gets the placeholder string.
		val valueText = if (content is AppGiftMessage) {
			CombineSpan().apply {
				add("送出")
				add(content.giftName.toString(), ForegroundColorSpan(getColorInt("#FF0000")))
				add("x1")
			}
		} else {
			"未处理"
		}

		// Every branch uses the same green tint and only the drawable changes. Any status other
		// than SENT, READ or FAILED gets the sending icon.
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
			// The time is drawn in a darker green at 0.6 of the text size, so 15sp text gives a
			// 9sp time.
			add(getChatTimeShortString(item.sentTime), listOf(ForegroundColorSpan(getColorInt("#5b8f43")), RelativeSizeSpan(0.6f)))
			// The word only carries the ImageSpan, which draws the icon in place of those
			// characters.
			add("sentStatus", statusSpan)
		}
	}
}
