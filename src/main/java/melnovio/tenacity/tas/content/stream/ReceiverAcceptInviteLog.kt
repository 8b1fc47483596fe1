/*
 * Supplies a fixed log message for accepting a stream invite.
 */
package melnovio.tenacity.tas.content.stream

internal object ReceiverAcceptInviteLog : () -> String {
    override fun invoke(): String {
        return "Stream receiverAcceptInvite"
    }
}
