/*
 * Builds a callback that starts a sender invite; a null userId throws only when the callback runs.
 */
package melnovio.tenacity.tas.content.stream

internal fun senderInviteAction(
    userId: Int?,
    callType: Int,
    hideCamera: Int,
    source: Int
): () -> Unit = {
    StreamController.senderInvite(userId!!, callType, hideCamera, source)
}
