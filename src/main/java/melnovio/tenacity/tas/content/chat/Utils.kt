/*
 * Helpers for chat rows: integer view-type codes, a sizer that fits media between a minimum and
 * maximum size while keeping its aspect ratio where it can, and a builder for a call's status text
 * from its close reason, duration and whether the current user is the message's member.
 */
package melnovio.tenacity.tas.content.chat

import melnovio.tenacity.tas.model.AppCallMessage
import melnovio.tenacity.tas.selfId
import core.getConnectingTimeString

/**
 * Sender codes run 100 to 105 and receiver codes 200 to 205 in the same media order, so each
 * matching pair differs by exactly 100.
 */
const val viewTypeSenderText = 100
const val viewTypeSenderVoice = 101
const val viewTypeSenderImage = 102
const val viewTypeSenderVideo = 103
const val viewTypeSenderCall = 104
const val viewTypeSenderGift = 105

const val viewTypeReceiverText = 200
const val viewTypeReceiverVoice = 201
const val viewTypeReceiverImage = 202
const val viewTypeReceiverVideo = 203
const val viewTypeReceiverCall = 204
const val viewTypeReceiverGift = 205

const val viewTypeUnknown = 2

fun adjustDimensions(
    maxDimension: Int,
    minDimension: Int,
    width: Int,
    height: Int,
    aspectRatio: Float,
): Pair<Int, Int> {
    val finalWidth: Int
    val finalHeight: Int
    // Ratios above 2.4 are sized from width and the rest from height, and the other input
    // dimension is ignored; with max 600, min 100, width 1000 and ratio 3.0 the result is 600x200.
    if (aspectRatio > 2.4f) {
        if (width > maxDimension) {
            finalWidth = maxDimension
            finalHeight = (finalWidth / aspectRatio).toInt()
        } else if (width < minDimension) {
            finalWidth = minDimension
            finalHeight = (finalWidth / aspectRatio).toInt()
        } else {
            finalWidth = width
            finalHeight = (finalWidth / aspectRatio).toInt()
        }
    } else {
        if (height > maxDimension) {
            finalHeight = maxDimension
            finalWidth = (finalHeight * aspectRatio).toInt()
        } else if (height < minDimension) {
            finalHeight = minDimension
            finalWidth = (finalHeight * aspectRatio).toInt()
        } else {
            finalHeight = height
            finalWidth = (finalHeight * aspectRatio).toInt()
        }
    }
    // This floor can bend the ratio: width 200 at ratio 3.0 gives height 66, raised to 100. The
    // side derived from the ratio is not checked against maxDimension.
    val checkedHeight = if (finalHeight < minDimension) minDimension else finalHeight
    val checkedWidth = if (finalWidth < minDimension) minDimension else finalWidth
    return Pair(checkedWidth, checkedHeight)
}

fun callStatusMessageOutput(data: AppCallMessage): String {
    val isMe = data.memberId == selfId
    // A null duration counts as zero seconds, then it is turned into milliseconds for the
    // formatter.
    val totalCallTime = data.duration ?: 0
    val formattedCallTime = getConnectingTimeString(totalCallTime * 1000L)
    // Only codes 5, 6 and 7 append the formatted duration; any unlisted code yields an empty
    // string.
    return when (data.closeReason) {
        1 -> if (isMe) "已取消呼叫" else "对方已取消呼叫"
        2 -> if (isMe) "对方已拒绝" else "已拒绝"
        3 -> if (isMe) "对方无应答" else "超时未接来电"
        4 -> if (isMe) "对方无应答" else "忙线未接来电"
        6 -> if (isMe) "网络异常，通话中断 $formattedCallTime " else "对方网络异常，通话中断 $formattedCallTime"
        5, 7 -> if (isMe) "通话结束 $formattedCallTime" else "对方已挂断，通话结束 $formattedCallTime"
        else -> ""
    }
}
