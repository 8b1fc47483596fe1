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
            fetchSelfSignalTokenInfo()
        }.onSuccess { data ->
            val token = decrypt(data?.rongCloudToken?.aseSignature, data?.rongCloudToken?.rsaSignature)
            if (token?.isNotEmpty() == true) {
                continuation.resume(token)
            } else {
                continuation.resume("")
            }
        }.onFailure {
            continuation.resume("")
        }
    }
