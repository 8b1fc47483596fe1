/*
 * Builds check log text from a high-quality voice message's extra; any other content type makes
 * the cast throw ClassCastException.
 */
package core

import io.rong.imlib.model.MessageContent
import io.rong.message.HQVoiceMessage

internal class HQVoiceMessageCheckLog(
    private val content: MessageContent,
) : () -> String {
    override fun invoke(): String {
        return "Signals check HQVoiceMessage ${(content as HQVoiceMessage).extra}"
    }
}
