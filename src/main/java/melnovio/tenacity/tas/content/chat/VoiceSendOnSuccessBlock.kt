package melnovio.tenacity.tas.content.chat

// Nothing to do once the server has accepted the voice message.
internal suspend inline fun voiceSendOnSuccessBlock(
    it: Any,
) {
}
