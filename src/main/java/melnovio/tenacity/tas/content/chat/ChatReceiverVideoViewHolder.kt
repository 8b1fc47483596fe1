/*
 * Shows one received video message in a RecyclerView row as a sized preview image with a play icon
 * and a short time label. bind first sets the shared time and spacing views from the message's
 * extra flags, then hides the media views if the content is not an AppVideoMessage. For a video it
 * works out a frame size from the reported dimensions with adjustDimensions, applies that size to
 * the image view, loads the preview at the same size and wires a tap to open the url in a viewer.
 */
package melnovio.tenacity.tas.content.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.AppVideoMessage

import core.chatTimeShortString
import core.CombineSpan
import core.asyncLoad
import core.displayViewer
import core.getChatTimeShortString
import core.getChatTimeString
import core.getMediaMaxDimension
import core.getMediaMinDimension
import core.setupClickListener

import io.rong.imlib.model.Message

class ChatReceiverVideoViewHolder(
    parent: ViewGroup,
    rootView: View = LayoutInflater.from(parent.context)
        .inflate(R.layout.chat_receiver_video_view_holder, parent, false)
) : RecyclerView.ViewHolder(rootView) {

    private val value: ImageView = rootView.findViewById(R.id.value)
    private val paddingTop: View = rootView.findViewById(R.id.paddingTop)
    private val status: TextView = rootView.findViewById(R.id.status)
    private val timestamp: TextView = rootView.findViewById(R.id.timestamp)
    private val videoPlayIcon: ImageView = rootView.findViewById(R.id.videoPlayIcon)

    fun bind(item: Message) {
        timestamp.text = getChatTimeString(item.sentTime)
        timestamp.visibility = if (item.extra?.contains(extraTimeline) == true) View.VISIBLE else View.GONE
        paddingTop.visibility = if (item.extra?.contains(extraPaddingTop) == true) View.VISIBLE else View.GONE

        // The safe cast turns any other content into null, so the row hides its image, status and
        // play icon instead of throwing.
        val message = (item.content as? AppVideoMessage)
        if (message == null) {
            value.visibility = View.GONE
            status.visibility = View.GONE
            videoPlayIcon.visibility = View.GONE
        } else {
            value.visibility = View.VISIBLE
            status.visibility = View.VISIBLE
            videoPlayIcon.visibility = View.VISIBLE

            // Missing or non-positive sizes fall back to the minimum media dimension
            val mediaWidth = message.width?.takeIf { it > 0 } ?: getMediaMinDimension()
            val mediaHeight = message.height?.takeIf { it > 0 } ?: getMediaMinDimension()
            // Float division keeps the fraction: 1920 by 1080 gives about 1.78, and a message
            // without sizes gives 1.0 because both sides fall back to the same minimum.
            val ratio = mediaWidth.toFloat() / mediaHeight
            // The returned pair serves as both the view's layout size and the load size, so the
            // loaded image is requested at the size of the frame that shows it.
            val (newWidth, newHeight) = adjustDimensions(
                getMediaMaxDimension(),
                getMediaMinDimension(),
                mediaWidth,
                mediaHeight,
                ratio
            )
            // Layout params are set on every bind so a recycled holder does not keep the previous
            // video's frame size.
            value.updateLayoutParams {
                width = newWidth
                height = newHeight
            }
            value.asyncLoad(message.url, newWidth, newHeight, null)
            // The listener is replaced on each bind and captures this message's url, so a tap
            // opens the current item rather than an earlier one.
            value.setupClickListener {
                value.displayViewer(message.url, true)
            }

            status.visibility = View.VISIBLE
            val chatTimeShortString = item.sentTime.chatTimeShortString
            // The status label holds only the short time, with no color or size span, unlike the
            // text and voice rows.
            status.text = CombineSpan().apply {
                add(chatTimeShortString)
            }
        }
    }
}
