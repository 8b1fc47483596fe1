/*
 * Binds a received call-record message into one row: a date header and a top spacer toggled by
 * markers in the message's extra string, and, when the content is an AppCallMessage, a status icon
 * plus a text line. bind is the only entry point; it reads sentTime, extra and content from the
 * Message and writes straight to the views looked up once at construction.
 */
package melnovio.tenacity.tas.content.chat

import android.text.style.ForegroundColorSpan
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
import core.CombineSpan
import core.getChatTimeShortString
import core.getChatTimeString
import core.getColorInt
import io.rong.imlib.model.Message

/**
 * The default rootView inflates the layout against parent without attaching it, as RecyclerView
 * requires, so callers pass only parent.
 */
class ChatReceiverCallStatusViewHolder(parent: ViewGroup, rootView: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_receiver_call_status_view_holder, parent, false)) :
    RecyclerView.ViewHolder(rootView) {
    private val valueLayout: View = rootView.findViewById(R.id.valueLayout)
    private val value: TextView = rootView.findViewById(R.id.value)
    private val paddingTop: View = rootView.findViewById(R.id.paddingTop)
    private val callStatus: ImageView = rootView.findViewById(R.id.callStatus)
    private val timestamp: TextView = rootView.findViewById(R.id.timestamp)

    fun bind(item: Message) {
        timestamp.text = getChatTimeString(item.sentTime)
        // extra is tested by substring, so extraTimeline anywhere in it shows the date header; a
        // null extra hides it.
        timestamp.visibility = item.extra?.let {
            if (it.contains(extraTimeline)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        } ?: View.GONE
        paddingTop.visibility = item.extra?.let {
            if (it.contains(extraPaddingTop)) {
                View.VISIBLE
            } else {
                View.GONE
            }
        } ?: View.GONE
        (item.content as? AppCallMessage).let { appCall ->
            if (appCall == null) {
                // Non-call content hides the whole bubble but leaves the timestamp and spacer as
                // set above.
                valueLayout.visibility = View.GONE
            } else {
                valueLayout.visibility = View.VISIBLE
                // Two independent checks pick the icon: a normal close reason chooses ok over
                // fail, and an audio call type chooses audio; any other call type falls to the
                // video icon.
                callStatus.setImageResource(if (appCall.closeReason == STREAM_CLOSE_NORMAL) {
                    if (appCall.callType == STREAM_CALL_TYPE_AUDIO) {
                        R.mipmap.call_status_audio_ok
                    } else {
                        R.mipmap.call_status_video_ok
                    }
                } else {
                    if (appCall.callType == STREAM_CALL_TYPE_AUDIO) {
                        R.mipmap.call_status_audio_fail
                    } else {
                        R.mipmap.call_status_video_fail
                    }
                })
                // The line joins the text from callStatusMessageOutput, a space, and the short
                // send time drawn at 60% size in a fixed colour.
                CombineSpan().also {
                    it.add(callStatusMessageOutput(appCall))
                    it.add(" ")
                    it.add(getChatTimeShortString(item.sentTime), listOf(ForegroundColorSpan(getColorInt("#5b8f43")), RelativeSizeSpan(0.6f)))
                }.let {
                    value.text = it
                }
            }
        }
    }
}
