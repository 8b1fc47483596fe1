/*
 * Binds a received gift message into one row: a date header and spacer toggled by markers in
 * extra, a 100dp gift picture, and a caption followed by the short send time. bind casts the
 * content to AppGiftMessage twice, once for the picture and once for the caption, and each part
 * falls back on its own when the cast fails.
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
import melnovio.tenacity.tas.model.AppGiftMessage
import core.CombineSpan
import core.asyncLoad
import core.getChatTimeShortString
import core.getChatTimeString
import core.getColorInt
import core.getDp
import io.rong.imlib.model.Message

class ChatReceiverGiftViewHolder(parent: ViewGroup, rootView: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_receiver_gift_view_holder, parent, false)) : RecyclerView.ViewHolder(rootView) {
    private val value: TextView = rootView.findViewById(R.id.value)
    private val paddingTop: View = rootView.findViewById(R.id.paddingTop)
    private val timestamp: TextView = rootView.findViewById(R.id.timestamp)
    private val image: ImageView = rootView.findViewById(R.id.image)

    fun bind(item: Message) {
        timestamp.text = getChatTimeString(item.sentTime)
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
        (item.content as? AppGiftMessage).let { appGift ->
            if (appGift == null) {
                image.visibility = View.GONE
            } else {
                image.visibility = View.VISIBLE
                // The picture is requested at 100dp square through getDp, so the load size does
                // not depend on the gift image's own dimensions.
                image.asyncLoad(appGift.giftImgUrl, getDp(100), getDp(100))
            }
        }
        // giftName goes through toString, so a null name shows as the text "null"; the red span
        // covers only the name, and the quantity suffix is fixed rather than read from the
        // message. Non-gift content gets a fixed fallback string instead.
        val span: CharSequence = (item.content as? AppGiftMessage)?.let {
            CombineSpan().also {span->
                span.add("送出")
                span.add(it.giftName.toString() , ForegroundColorSpan(getColorInt("#FF0000")))
                span.add("x1")
            }
        } ?: "未处理"
        CombineSpan().also {
            it.add(span)
            it.add(" ")
            it.add(getChatTimeShortString(item.sentTime), listOf(ForegroundColorSpan(getColorInt("#5b8f43")), RelativeSizeSpan(0.6f)))
        }.let {
            value.text = it
        }
    }
}
