/*
 * Shows one sent call-record message in a RecyclerView row. bind sets the shared time and spacing
 * views from the message's extra flags, then, for an AppCallMessage, fills the body text, picks
 * one of four result icons from the close reason and call type, and builds a status line of the
 * short time followed by a tinted delivery icon. For any other content only valueLayout is hidden.
 * Each bind sets the text, image and span again, so values from a previously bound message are
 * replaced.
 */
package melnovio.tenacity.tas.content.chat

import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.stream.STREAM_CALL_TYPE_AUDIO
import melnovio.tenacity.tas.content.stream.STREAM_CLOSE_NORMAL
import melnovio.tenacity.tas.model.AppCallMessage

import core.chatTimeShortString
import core.CombineSpan
import core.getChatTimeShortString
import core.getChatTimeString
import core.getColorInt
import core.getTintedDrawable

import io.rong.imlib.model.Message

class ChatSenderCallStatusViewHolder(
    parent: ViewGroup,
    rootView: View = LayoutInflater.from(parent.context)
        .inflate(R.layout.chat_sender_call_status_view_holder, parent, false)
) : RecyclerView.ViewHolder(rootView) {

    private val valueLayout: View = rootView.findViewById(R.id.valueLayout)
    private val value: TextView = rootView.findViewById(R.id.value)
    private val paddingTop: View = rootView.findViewById(R.id.paddingTop)
    private val callStatus: ImageView = rootView.findViewById(R.id.callStatus)
    private val status: TextView = rootView.findViewById(R.id.status)
    private val timestamp: TextView = rootView.findViewById(R.id.timestamp)

    fun bind(item: Message) {
        timestamp.text = getChatTimeString(item.sentTime)
        timestamp.visibility = if (item.extra?.contains(extraTimeline) == true) View.VISIBLE else View.GONE
        paddingTop.visibility = if (item.extra?.contains(extraPaddingTop) == true) View.VISIBLE else View.GONE

        // The safe cast makes non-call content null, so such rows hide valueLayout instead of
        // throwing.
        val message = (item.content as? AppCallMessage)
        if (message == null) {
            valueLayout.visibility = View.GONE
        } else {
            valueLayout.visibility = View.VISIBLE

            value.text = CombineSpan().apply {
                // The body text comes from callStatusMessageOutput applied to the call message.
                add(callStatusMessageOutput(message))
            }

            // The close reason picks ok or fail and the call type picks audio or video. For
            // example, an audio call whose close reason is anything but STREAM_CLOSE_NORMAL shows
            // call_status_audio_fail, and any call type other than STREAM_CALL_TYPE_AUDIO is
            // treated as video.
            val callResultImage = if (message.closeReason == STREAM_CLOSE_NORMAL) {
                if (message.callType == STREAM_CALL_TYPE_AUDIO) {
                    R.mipmap.call_status_audio_ok
                } else {
                    R.mipmap.call_status_video_ok
                }
            } else {
                if (message.callType == STREAM_CALL_TYPE_AUDIO) {
                    R.mipmap.call_status_audio_fail
                } else {
                    R.mipmap.call_status_video_fail
                }
            }
            callStatus.setImageResource(callResultImage)

            // Each handled sent status maps to its own icon, all tinted with the same color and
            // aligned to the text bottom so they sit level with the time.
            val sendImage = when (item.sentStatus) {
                Message.SentStatus.SENT -> {
                    ImageSpan(
                        getTintedDrawable(R.mipmap.sent_status_sent, getColorInt("#45c149")),
                        ImageSpan.ALIGN_BOTTOM
                    )
                }

                Message.SentStatus.READ -> {
                    ImageSpan(
                        getTintedDrawable(R.mipmap.sent_status_received, getColorInt("#45c149")),
                        ImageSpan.ALIGN_BOTTOM
                    )
                }

                Message.SentStatus.FAILED -> {
                    ImageSpan(
                        getTintedDrawable(R.mipmap.sent_status_failed, getColorInt("#45c149")),
                        ImageSpan.ALIGN_BOTTOM
                    )
                }

                else -> {
                    // Every status not matched above, such as one still sending, falls back to the
                    // sending icon.
                    ImageSpan(
                        getTintedDrawable(R.mipmap.sent_status_sending, getColorInt("#45c149")),
                        ImageSpan.ALIGN_BOTTOM
                    )
                }
            }

            // The time is recolored and scaled to 0.6 of the label's text size, and the status
            // icon is appended after it.
            status.text = CombineSpan().apply {
                add(
                    item.sentTime.chatTimeShortString, listOf(
                        ForegroundColorSpan(getColorInt("#5b8f43")),
                        RelativeSizeSpan(0.6f)
                    )
                )
                // The word is passed to add together with the image span. Because an ImageSpan
                // draws its drawable in place of the characters it covers, the reader sees the
                // icon and not the word.
                add("sentStatus", sendImage)
            }
        }
    }
}
