/*
 * Builds check log text from a command message's data; invoking it with any other content type
 * throws ClassCastException.
 */
package core

import io.rong.imlib.model.MessageContent
import io.rong.message.CommandMessage

internal class CommandMessageCheckLog(
    private val content: MessageContent,
) : () -> String {
    override fun invoke(): String {
        return "Signals check CommandMessage ${(content as CommandMessage).data}"
    }
}
