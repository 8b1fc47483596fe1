/*
 * Wraps the stream invite API call in a suspend lambda, so the request is sent only when the
 * caller invokes it.
 */
package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.StreamStatus

internal fun senderInviteRequest(
    userId: Int,
    callType: Int,
    hideCamera: Int,
    source: Int
): suspend () -> ApiResult<StreamStatus?> = {
    api.streamSenderInvite(userId, callType, hideCamera, source)
}
