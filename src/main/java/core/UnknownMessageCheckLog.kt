/*
 * Builds the "else" check log text, printing the whole message.
 */
package core

import io.rong.imlib.model.Message

internal class UnknownMessageCheckLog(
    private val data: Message,
) : () -> String {
    override fun invoke(): String {
        return "Signals check else $data"
    }
}
