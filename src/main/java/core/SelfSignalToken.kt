/*
 * Fetches the own signal token info and resumes a waiting continuation with the decrypted token,
 * or with null on failure.
 */
package core

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.SignalTokenInfo
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal suspend fun fetchSelfSignalTokenInfo() = api.selfSignalTokenInfo()

internal fun CancellableContinuation<String?>.completeSelfSignalToken(info: SignalTokenInfo?) {
    // A null info or token passes nulls to decrypt.
    resume(decrypt(info?.rongCloudToken?.aseSignature, info?.rongCloudToken?.rsaSignature))
}

internal fun CancellableContinuation<String?>.failSelfSignalToken(result: ApiResult<SignalTokenInfo>) {
    resume(null)
}
