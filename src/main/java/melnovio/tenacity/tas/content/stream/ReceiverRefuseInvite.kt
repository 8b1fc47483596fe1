package melnovio.tenacity.tas.content.stream

import kotlinx.coroutines.coroutineScope

suspend fun receiverRefuseInvite() {
    // The request and both outcome handlers are those of receiverRefuseInviteBody.
    coroutineScope { receiverRefuseInviteBody() }
}
