/*
 * Builds the log line for a failed voice-message status update as a () -> String, formatting it
 * only when invoked.
 */
package melnovio.tenacity.tas.content.chat

import io.rong.imlib.IRongCoreEnum
import io.rong.imlib.model.Message

internal class VoiceSendErrorMessage(
    private val failed: Message,
    private val e: IRongCoreEnum.CoreErrorCode?,
) : () -> String {
    override fun invoke(): String {
        return "Signals sendVoiceMessage setMessageSentStatus onError ${failed.messageId} $e"
    }
}
