/*
 * Handles incoming IM messages for the current call. A call message that passes freshness, call-id
 * and sender checks ends the call by moving to idle, with a tip when flagged as a violation. A
 * gift message from the call's member is prepended to the on-screen message list.
 */
package melnovio.tenacity.tas.content.stream

import android.text.style.ForegroundColorSpan
import melnovio.tenacity.tas.model.AppCallMessage
import melnovio.tenacity.tas.model.AppGiftMessage
import melnovio.tenacity.tas.selfId
import core.CombineSpan
import core.getColorInt
import core.printInfo
import core.tip
import io.rong.imlib.model.Message

internal object MessageListener : (Message?) -> Unit {
    override fun invoke(message: Message?) {
        val messageContent = message?.content
        printInfo { "StreamController listen $messageContent" }
        if (messageContent is AppCallMessage) {
            // Messages sent more than two minutes (120000 ms) ago are ignored.
            if(System.currentTimeMillis() - message.sentTime > 120000) return
            if(messageContent.callId != StreamController.currentStatus?.callId) return
            val senderIsSelf = messageContent.memberId == selfId
            // The user's own messages are skipped only while selfSender is false.
            if(StreamController.selfSender == false && senderIsSelf) return
            // 通话实时状态消息, close 会中断通话
            if(messageContent.receiveDelete == 1) return // 已被丢弃
            if(messageContent.closeReason == STREAM_CLOSE_BUSY && !senderIsSelf) return
            // A close that is not a violation passes an empty string to tip.
            tip(if(messageContent.violationClose == 1) {
                if(senderIsSelf) {
                    "您已涉嫌违规，通话结束"
                } else {
                    "对方涉嫌违规，通话结束"
                }
            } else {
                ""
            })
            StreamController.currentStatus ?: return
            StreamController.processStreamStatus(streamStatusIdle)
        } else if(messageContent is AppGiftMessage) {
            if(messageContent.senderId != StreamController.currentStatus?.memberId) return
            val messageList = StreamController.messageDataList.value ?: emptyList()
            val list = messageList.toMutableList()
            val span = CombineSpan()
            span.add("${messageContent.senderName}送出")
            span.add("${messageContent.giftName}", ForegroundColorSpan(getColorInt("#FF0000")))
            span.add("x1")
            // Index 0 puts the newest entry first, and a copy is built and reassigned rather than
            // the current value being mutated.
            list.add(0, span)
            StreamController.messageDataList.value = list
        }
    }
}
