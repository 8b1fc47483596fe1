/*
 * Builds log text reporting a check-result error with deletion, followed by the received message's
 * content.
 */
package core

import io.rong.imlib.model.Message

internal class ReceivedMessageErrorLog(
    private val data: Message,
) : () -> String {
    override fun invoke(): String {
        return "Signals check result error delete ${data.content}"
    }
}
