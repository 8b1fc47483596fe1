/*
 * Renders one outgoing image message in a RecyclerView row. bind toggles the full timestamp and
 * the top spacer from markers in the message's extra string, and it hides the picture and its
 * overlay for non-image content. Otherwise it sizes the image view from the message's dimensions,
 * loads the picture and wires a tap to the viewer. It then fills the overlay with a short time and
 * a white send-status icon.
 */
package melnovio.tenacity.tas.content.chat

import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.AppImageMessage

import core.drawable
import core.CombineSpan
import core.asyncLoad
import core.displayViewer
import core.getChatTimeShortString
import core.getChatTimeString
import core.getColorInt
import core.getDrawable
import core.mediaMaxDimension
import core.mediaMinDimension
import core.setupClickListener

import io.rong.imlib.model.Message

class ChatSenderImageViewHolder(
	parent: ViewGroup,
	rootView: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_sender_image_view_holder, parent, false)
) : RecyclerView.ViewHolder(rootView) {

	private val value = rootView.findViewById<ImageView>(R.id.value)
	private val paddingTop = rootView.findViewById<View>(R.id.paddingTop)
	private val status = rootView.findViewById<TextView>(R.id.status)
	private val timestamp = rootView.findViewById<TextView>(R.id.timestamp)

	fun bind(item: Message) {
		timestamp.text = getChatTimeString(item.sentTime)
		timestamp.isVisible = item.extra?.contains(extraTimeline) == true
		paddingTop.isVisible = item.extra?.contains(extraPaddingTop) == true

		val content = item.content
		val imageMessage = content as? AppImageMessage

		// Both views are hidden before returning so that a recycled holder shows nothing stale.
		// They are shown again below when the content is an image.
		if (imageMessage == null) {
			value.isVisible = false
			status.isVisible = false
			return
		}

		value.isVisible = true
		status.isVisible = true

		val maxPreviewMsg = mediaMaxDimension
		val minPreviewMsg = mediaMinDimension

		// 获取宽高，确保有合理的默认值
		val originalWidth = imageMessage.width?.takeIf { it > 0 } ?: minPreviewMsg
		val originalHeight = imageMessage.height?.takeIf { it > 0 } ?: minPreviewMsg
		val aspect = originalWidth.toFloat() / originalHeight

		// 调整宽高
		val (adjustedWidth, adjustedHeight) = adjustDimensions(maxPreviewMsg, minPreviewMsg, originalWidth, originalHeight, aspect)

		// 应用 LayoutParams
		value.updateLayoutParams {
			width = adjustedWidth
			height = adjustedHeight
		}

		// 异步加载图片
		value.asyncLoad(imageMessage.url, adjustedWidth, adjustedHeight, null)
		// The listener is set on every bind so that a tap opens the url of the message bound now,
		// not that of an earlier one.
		value.setupClickListener {
			displayViewer(value, imageMessage.url, false)
		}

		val statusSpan = when (item.sentStatus) {
			// These are white icon variants with no tinting, unlike the text rows. Any other
			// status falls to the sending icon.
			Message.SentStatus.SENT -> ImageSpan(R.mipmap.sent_status_sent_white.drawable, DynamicDrawableSpan.ALIGN_BOTTOM)
			Message.SentStatus.READ -> ImageSpan(R.mipmap.sent_status_received_white.drawable, DynamicDrawableSpan.ALIGN_BOTTOM)
			Message.SentStatus.FAILED -> ImageSpan(R.mipmap.sent_status_failed_white.drawable, DynamicDrawableSpan.ALIGN_BOTTOM)
			else -> ImageSpan(R.mipmap.sent_status_sending_white.drawable, DynamicDrawableSpan.ALIGN_BOTTOM)
		}

		status.text = CombineSpan().apply {
			add(getChatTimeShortString(item.sentTime), listOf(ForegroundColorSpan(getColorInt("#FFFFFF"))))
			add("status", statusSpan)
		}
	}
}
