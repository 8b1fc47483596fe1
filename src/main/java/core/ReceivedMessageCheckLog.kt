/*
 * Builds log text pairing the received content's simple class name with the check result flag.
 */
package core

import io.rong.imlib.model.Message

internal class ReceivedMessageCheckLog(
    private val data: Message,
    private val ok: Boolean,
) : () -> String {
    override fun invoke(): String {
        return "Signals check result ${data.content::class.java.simpleName} $ok"
    }
}
