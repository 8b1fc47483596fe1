/*
 * Function object that builds the log text for an online-status query of one user id.
 */
package core

internal class OnlineStatusQueryLog(
    private val userId: Int,
) : () -> String {
    override fun invoke(): String {
        return "Signals queryOnlineStatus userId $userId"
    }
}
