/*
 * Binds a received image message into one row: a date header and spacer toggled by markers in
 * extra, a thumbnail sized from the image's stored dimensions, and a small status line holding the
 * short send time. When the content is an AppImageMessage, bind computes a target size with
 * adjustDimensions, writes it into the thumbnail's layout params, loads the URL at that size and
 * makes a tap open the full viewer; other content hides both thumbnail and status.
 */
package melnovio.tenacity.tas.content.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.AppImageMessage
import core.CombineSpan
import core.asyncLoad
import core.displayViewer
import core.getChatTimeShortString
import core.getChatTimeString
import core.mediaMaxDimension
import core.mediaMinDimension
import core.setupClickListener
import io.rong.imlib.model.Message

class ChatReceiverImageViewHolder(parent: ViewGroup, rootView: View = LayoutInflater.from(parent.context).inflate(R.layout.chat_receiver_image_view_holder, parent, false)) : RecyclerView.ViewHolder(rootView) {
    private val value: ImageView = rootView.findViewById(R.id.value)
    private val paddingTop: View = rootView.findViewById(R.id.paddingTop)
    private val status: TextView = rootView.findViewById(R.id.status)
    private val timestamp: TextView = rootView.findViewById(R.id.timestamp)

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
        (item.content as? AppImageMessage).let { appImage ->
            if (appImage == null) {
                value.visibility = View.GONE
                status.visibility = View.GONE
            } else {
                value.visibility = View.VISIBLE

                // A missing or non-positive width or height becomes mediaMinDimension, which also
                // keeps the ratio below from dividing by zero. Example: width 800 and height 400
                // give a ratio of 2.0; width null and height 0 give both sides mediaMinDimension
                // and a ratio of 1.0.
                val sourceWidth: Int = appImage.width?.takeIf {
                    it > 0
                } ?: mediaMinDimension
                val sourceHeight: Int = appImage.height?.takeIf {
                    it > 0
                } ?: mediaMinDimension
                val sourceScale: Float = sourceWidth.toFloat() / sourceHeight.toFloat()
                val adjustSize = adjustDimensions(
                    maxDimension = mediaMaxDimension,
                    minDimension = mediaMinDimension,
                    width = sourceWidth,
                    height = sourceHeight,
                    aspectRatio = sourceScale
                )
                val targetWidth = adjustSize.first
                val targetHeight = adjustSize.second

                // The size is written into the layout params before loading, so the view takes the
                // target box and the load is requested at the same pixel size.
                value.layoutParams = value.layoutParams.also {
                    it.width = targetWidth
                    it.height = targetHeight
                }
                value.asyncLoad(appImage.url, targetWidth, targetHeight, null)
                value.setupClickListener {
                    displayViewer(value, appImage.url, false)
                }
                status.visibility = View.VISIBLE
                val timeShortString = getChatTimeShortString(item.sentTime)
                val span = CombineSpan().also {
                    it.add(timeShortString)
                }
                status.text = span
            }
        }
    }
}
