/*
 * Function object that builds the check log text for a gift message, including the sender id and
 * the own id from selfId.
 */
package core

import melnovio.tenacity.tas.selfId
import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent

internal class AppGiftMessageCheckLog(
    private val data: Message,
    private val content: MessageContent,
) : () -> String {
    override fun invoke(): String {
        return "Signals check AppGiftMessage [${data.senderUserId}][$selfId] $content"
    }
}
