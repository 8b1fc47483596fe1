/*
 * Draws one outgoing voice message as a row in a RecyclerView chat list. The constructor inflates
 * the row layout and finds its views once, and bind fills them from a Rong IM Message. The time
 * header and top spacer follow markers in the message extra. Only when the content is an
 * HQVoiceMessage does bind build the time-and-status caption, pass the duration to the
 * SenderVoiceMessageView, and make the content area start playback when tapped; for any other
 * content the voice and status views are hidden.
 */
package melnovio.tenacity.tas.content.chat

import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.SenderVoiceMessageView

import core.chatTimeString
import core.chatTimeShortString
import core.CombineSpan
import core.getChatTimeShortString
import core.getChatTimeString
import core.getColorInt
import core.getTintedDrawable
import core.setupClickListener

import io.rong.imlib.model.Message
import io.rong.message.HQVoiceMessage

class ChatSenderVoiceViewHolder(
    parent: ViewGroup,
    rootView: View =
        LayoutInflater
            .from(parent.context)
            .inflate(R.layout.chat_sender_voice_view_holder, parent, false),
) : RecyclerView.ViewHolder(rootView) {
    private val paddingTop: View = rootView.findViewById(R.id.paddingTop)
    private val voiceMessage: SenderVoiceMessageView = rootView.findViewById(R.id.voiceMessage)
    private val status: TextView = rootView.findViewById(R.id.status)
    /**
     * The clickable area that starts playback; it is separate from the voiceMessage view that
     * displays the duration.
     */
    private val realVoiceContent: View = rootView.findViewById(R.id.realVoiceContent)
    private val timestamp: TextView = rootView.findViewById(R.id.timestamp)

    fun bind(item: Message) {
        this.timestamp.text = item.sentTime.chatTimeString
        // Markers in the message extra decide whether the time header and top padding are shown
        this.timestamp.visibility = if (item.extra?.contains(extraTimeline) == true) View.VISIBLE else View.GONE
        this.paddingTop.visibility = if (item.extra?.contains(extraPaddingTop) == true) View.VISIBLE else View.GONE

        val audioMessage = item.content as? HQVoiceMessage

        // Visibility is reset in both branches because recycled holders would otherwise keep
        // showing the previous row's voice bubble.
        if (audioMessage == null) {
            this.voiceMessage.visibility = View.GONE
            this.status.visibility = View.GONE
        } else {
            this.voiceMessage.visibility = View.VISIBLE
            this.status.visibility = View.VISIBLE

            // All four icons get the same tint color and align to the text bottom, and every
            // status other than SENT, READ or FAILED shows the sending icon.
            val statusSpan =
                when (item.sentStatus) {
                    Message.SentStatus.SENT ->
                        ImageSpan(
                            getTintedDrawable(R.mipmap.sent_status_sent, getColorInt("#45c149")),
                            ImageSpan.ALIGN_BOTTOM,
                        )
                    Message.SentStatus.READ ->
                        ImageSpan(
                            getTintedDrawable(R.mipmap.sent_status_received, getColorInt("#45c149")),
                            ImageSpan.ALIGN_BOTTOM,
                        )
                    Message.SentStatus.FAILED ->
                        ImageSpan(
                            getTintedDrawable(R.mipmap.sent_status_failed, getColorInt("#45c149")),
                            ImageSpan.ALIGN_BOTTOM,
                        )
                    else ->
                        ImageSpan(
                            getTintedDrawable(R.mipmap.sent_status_sending, getColorInt("#45c149")),
                            ImageSpan.ALIGN_BOTTOM,
                        )
                }

            this.status.text =
                CombineSpan().apply {
                    // The short send time is colored and drawn at 0.6 times the surrounding text
                    // size, so it is smaller than the icon that follows it.
                    this.add(
                        item.sentTime.chatTimeShortString,
                        listOf(
                            ForegroundColorSpan(getColorInt("#5b8f43")),
                            RelativeSizeSpan(0.6f),
                        ),
                    )
                    // The literal text is only a placeholder; the ImageSpan draws the status icon
                    // in its place.
                    this.add("sentStatus", statusSpan)
                }

            this.voiceMessage.bind(audioMessage.duration)
            // This runs on every bind and sets the inner voice layout's background to transparent,
            // whatever background the custom view had given it.
            this.voiceMessage.voiceLayout.setBackgroundResource(android.R.color.transparent)

            this.realVoiceContent.setupClickListener {
                // The mediaUrl is preferred, and localPath is used only when mediaUrl is null. The
                // listener is replaced on each bind, so it always plays the message bound most
                // recently.
                val messageUrl = audioMessage.mediaUrl ?: audioMessage.localPath

                this.voiceMessage.playAudio(messageUrl.toString())
            }
        }
    }
}
