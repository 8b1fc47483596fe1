/*
 * Builds a lazy message supplier naming the invited user for logging.
 */
package melnovio.tenacity.tas.content.stream

internal fun senderInviteLog(userId: Int): () -> String = {
    "Stream senderInvite $userId"
}
