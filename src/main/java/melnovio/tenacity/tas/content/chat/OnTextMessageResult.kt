package melnovio.tenacity.tas.content.chat

/**
 * Accepts any value, null included.
 */
fun onTextMessageResult(value: Any?) {
    // Nothing to do with the result.
}
