/*
 * Draws one outgoing video message as a row in a RecyclerView chat list. The constructor inflates
 * the row layout and looks up its views once, and each bind call fills them from a Rong IM
 * Message. The time header and top spacer depend only on markers in the message extra. Sizing,
 * image loading, tap handling and the time-and-status caption run only when the content is an
 * AppVideoMessage; for any other content the media and status views are hidden.
 */
package melnovio.tenacity.tas.content.chat

import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.AppVideoMessage

import core.chatTimeString
import core.chatTimeShortString
import core.CombineSpan
import core.asyncLoad
import core.displayViewer
import core.getChatTimeShortString
import core.getChatTimeString
import core.getColorInt
import core.getDrawable
import core.getMediaMaxDimension
import core.getMediaMinDimension
import core.setupClickListener

import io.rong.imlib.model.Message

class ChatSenderVideoViewHolder(
    parent: ViewGroup,
    rootView: View =
        LayoutInflater
            .from(parent.context)
            .inflate(R.layout.chat_sender_video_view_holder, parent, false),
) : RecyclerView.ViewHolder(rootView) {
    /**
     * The image view for the video url; its layout size is rewritten on every bind that has a
     * video.
     */
    private val value: ImageView = rootView.findViewById(R.id.value)
    private val timestamp: TextView = rootView.findViewById(R.id.timestamp)
    private val paddingTop: View = rootView.findViewById(R.id.paddingTop)
    private val status: TextView = rootView.findViewById(R.id.status)

    fun bind(item: Message) {
        this.timestamp.text = item.sentTime.chatTimeString
        // Markers in the message extra decide whether the time header and top padding are shown
        this.timestamp.visibility = if (item.extra?.contains(extraTimeline) == true) View.VISIBLE else View.GONE
        this.paddingTop.visibility = if (item.extra?.contains(extraPaddingTop) == true) View.VISIBLE else View.GONE

        val videoMessage = item.content as? AppVideoMessage

        // Visibility is reset in both branches because holders are recycled, so a row whose
        // content is of another type must not keep showing the previous row's media.
        if (videoMessage == null) {
            this.value.visibility = View.GONE
            this.status.visibility = View.GONE
        } else {
            this.value.visibility = View.VISIBLE
            this.status.visibility = View.VISIBLE

            // A missing or non-positive width or height falls back to the minimum media dimension,
            // so a zero height never reaches the division below; for example, a null width and a
            // height of 0 both become the minimum, which gives a ratio of 1.
            val rawWidth = videoMessage.width?.takeIf { it > 0 } ?: getMediaMinDimension()
            val rawHeight = videoMessage.height?.takeIf { it > 0 } ?: getMediaMinDimension()
            val rawRatio = rawWidth.toFloat() / rawHeight

            val (mediaWidth, mediaHeight) =
                getMediaMaxDimension().let { maxSize ->
                    val minSize = getMediaMinDimension()

                    // The maximum and minimum bounds, the raw size and the ratio go to
                    // adjustDimensions, and its result is destructured into the size the view is
                    // given.
                    adjustDimensions(maxSize, minSize, rawWidth, rawHeight, rawRatio)
                }

            this.value.layoutParams.apply {
                width = mediaWidth
                height = mediaHeight
                // Assigning the params object back to the view makes it request a new layout;
                // changing the fields alone would not resize the view.
                value.layoutParams = this
            }

            // The image is loaded at the computed size so that it matches the resized view.
            this.value.asyncLoad(videoMessage.url, mediaWidth, mediaHeight, null, true)

            this.value.setupClickListener {
                this.value.displayViewer(videoMessage.url, true)
            }

            // Every status other than SENT, READ or FAILED falls to the sending icon; all four
            // icons are white drawables aligned to the text bottom.
            val statusSpan =
                when (item.sentStatus) {
                    Message.SentStatus.SENT ->
                        ImageSpan(getDrawable(R.mipmap.sent_status_sent_white), ImageSpan.ALIGN_BOTTOM)
                    Message.SentStatus.READ ->
                        ImageSpan(getDrawable(R.mipmap.sent_status_received_white), ImageSpan.ALIGN_BOTTOM)
                    Message.SentStatus.FAILED ->
                        ImageSpan(getDrawable(R.mipmap.sent_status_failed_white), ImageSpan.ALIGN_BOTTOM)
                    else ->
                        ImageSpan(getDrawable(R.mipmap.sent_status_sending_white), ImageSpan.ALIGN_BOTTOM)
                }

            // The caption is the short send time in white, followed by placeholder text that the
            // ImageSpan draws as the status icon.
            this.status.text =
                CombineSpan().apply {
                    this.add(item.sentTime.chatTimeShortString, listOf(ForegroundColorSpan(getColorInt("#FFFFFF"))))
                    this.add("status", statusSpan)
                }
        }
    }
}
