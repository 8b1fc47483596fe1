package core

import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * The continuation is always resumed; an empty string means failure or no token, so callers must
 * check for empty rather than catch errors.
 */
internal suspend fun requireSelfSignalTokenResult(continuation: CancellableContinuation<String>) {
        processRequest {
            selfSignalTokenRequest()
        }.onSuccess { data ->
            if (data.successSelfEntityToken?.successToken?.isNotEmpty() == true) {
                continuation.resume(data.successSelfEntityToken.successToken)
            } else {
                continuation.resume("")
            }
        }.onFailure {
            continuation.resume("")
        }
    }
