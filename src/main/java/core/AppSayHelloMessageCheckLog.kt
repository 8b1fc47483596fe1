/*
 * Function object whose invocation builds the check log text for a say-hello message content.
 */
package core

import io.rong.imlib.model.MessageContent

internal class AppSayHelloMessageCheckLog(
    private val content: MessageContent,
) : () -> String {
    override fun invoke(): String {
        return "Signals check AppSayHelloMessage $content"
    }
}
