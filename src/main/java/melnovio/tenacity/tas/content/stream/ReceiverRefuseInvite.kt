package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

// receiverRefuseInvite
suspend fun receiverRefuseInvite() {
    // Request, success handler and failure handler objects are built fresh on every call.
    processRequest(receiverRefuseInviteRequest())
        .onSuccess(receiverRefuseInviteSuccess())
        .onFailure(receiverRefuseInviteFailure())
}
