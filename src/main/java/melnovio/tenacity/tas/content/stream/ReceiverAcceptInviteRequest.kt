/*
 * Suspend wrapper that calls the API's stream invite-accept request.
 */
package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.api

internal suspend fun receiverAcceptInviteRequest() = api.streamReceiverAcceptInvite()
