/*
 * Shows one received high-quality voice message in a RecyclerView row. bind sets the shared time
 * and spacing views from the message's extra flags, then either hides the voice view and status
 * for other content or passes the duration to ReceiverVoiceMessageView and builds a styled short
 * time. Playback starts from a click on realVoiceContent, not from the voice view itself, so the
 * voice view's own background and listener are cleared on each bind.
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
import melnovio.tenacity.tas.content.ReceiverVoiceMessageView

import core.chatTimeShortString
import core.CombineSpan
import core.getChatTimeShortString
import core.getChatTimeString
import core.getColorInt
import core.setupClickListener

import io.rong.imlib.model.Message
import io.rong.message.HQVoiceMessage

class ChatReceiverVoiceViewHolder(
    parent: ViewGroup,
    rootView: View = LayoutInflater.from(parent.context)
        .inflate(R.layout.chat_receiver_voice_view_holder, parent, false)
) : RecyclerView.ViewHolder(rootView) {

    private val voiceMessage: ReceiverVoiceMessageView = rootView.findViewById(R.id.voiceMessage)
    private val paddingTop: View = rootView.findViewById(R.id.paddingTop)
    private val status: TextView = rootView.findViewById(R.id.status)
    private val realVoiceContent: View = rootView.findViewById(R.id.realVoiceContent)
    private val timestamp: TextView = rootView.findViewById(R.id.timestamp)

    fun bind(item: Message) {
        timestamp.text = getChatTimeString(item.sentTime)
        timestamp.visibility = if (item.extra?.contains(extraTimeline) == true) View.VISIBLE else View.GONE
        paddingTop.visibility = if (item.extra?.contains(extraPaddingTop) == true) View.VISIBLE else View.GONE

        // Any content other than HQVoiceMessage becomes null here and hides the voice view and
        // status rather than throwing.
        val message = (item.content as? HQVoiceMessage)
        if (message == null) {
            voiceMessage.visibility = View.GONE
            status.visibility = View.GONE
        } else {
            voiceMessage.visibility = View.VISIBLE
            status.visibility = View.VISIBLE
            voiceMessage.bind(message.duration)

            // The short time is recolored and scaled to 0.6 of the label's text size.
            status.text = CombineSpan().apply {
                add(
                    item.sentTime.chatTimeShortString, listOf(
                        ForegroundColorSpan(getColorInt("#5b8f43")),
                        RelativeSizeSpan(0.6f)
                    )
                )
            }

            // The inner voice layout gets a transparent background so only the surrounding row's
            // styling shows.
            voiceMessage.voiceLayout.setBackgroundResource(android.R.color.transparent)
            // Removing the voice view's own listener leaves realVoiceContent as the single tap
            // target, so one tap cannot start playback twice.
            voiceMessage.setOnClickListener(null)
            realVoiceContent.setupClickListener {
                // The remote media url is used first, and the local path only when it is null; the
                // chosen value is turned into a string for playAudio.
                voiceMessage.playAudio((message.mediaUrl ?: message.localPath).toString())
            }
        }
    }
}
