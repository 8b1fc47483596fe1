/*
 * Supplies the fixed log text for a cancelled sender invite.
 */
package melnovio.tenacity.tas.content.stream

// 邀请取消记录日志
object SenderCancelInviteLog : () -> String {

    override operator fun invoke(): String = "Stream senderCancelInvite"
}
