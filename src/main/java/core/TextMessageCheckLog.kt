/*
 * Builds check log text from a text message's extra; any other content type makes the cast throw
 * ClassCastException.
 */
package core

import io.rong.imlib.model.MessageContent
import io.rong.message.TextMessage

internal class TextMessageCheckLog(
    private val content: MessageContent,
) : () -> String {
    override fun invoke(): String {
        return "Signals check TextMessage ${(content as TextMessage).extra}"
    }
}
