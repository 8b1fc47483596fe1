/*
 * Supplies a fixed stream log label when invoked as a function.
 */
package melnovio.tenacity.tas.content.stream

internal object ReceiverRefuseInviteMessage : () -> String {
    override fun invoke(): String = "Stream receiverRefuseInvite"
}
