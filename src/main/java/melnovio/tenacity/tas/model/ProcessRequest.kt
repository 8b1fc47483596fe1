/*
 * Runs one API call and reports its outcome as an ApiResult. Code 0 is success. Any other code
 * shows a tip or opens the sign-in page, and a thrown exception becomes a result too. onSuccess,
 * onFailure and onFinally each run their block on the matching outcome and return the same result,
 * so a caller can chain them. onSuccess passes data, which may be null.
 */
package melnovio.tenacity.tas.model

import melnovio.tenacity.tas.content.requireSignInPage
import core.tip
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import retrofit2.HttpException

/**
 * 接口请求结果处理
 */
suspend fun <T> processRequest(block: suspend () -> ApiResult<T>): ApiResult<T> {
    // Throws only when the caller was cancelled: every other failure comes back as an ApiResult
    // with a non-zero code, so callers can always chain onSuccess and onFailure.
    try {
        val result = block.invoke()
        // Codes 4000 and 4022 take their own branches, so the server's message is not shown as a
        // tip for them.
        when (result.code) {
            4000 -> {
                // 请求需要登录的页面，但账号未登录
                requireSignInPage()
            }

            4022 -> {
                tip("账号已注销")
            }

            else -> {
                // 除成功外错误码的统一处理
                if (result.code != 0) {
                    tip(result.message?.trim())
                }
            }
        }
        // The result is returned unchanged, whatever its code.
        return result
    } catch (throwable: Throwable) {
        // A cancelled caller stops here instead of running its failure handlers.
        currentCoroutineContext().ensureActive()
        throwable.printStackTrace()
        // Only HTTP errors show a tip here. Other exceptions are just logged.
        if (throwable is HttpException) {
            tip(throwable.message())
        }
        // The code is the HTTP status for an HttpException and 1 otherwise, so it is never 0 and
        // never mistaken for success.
        return ApiResult(
            code = (throwable as? HttpException)?.code() ?: 1,
            message = throwable.message,
            data = null,
            serverTime = null
        )
    }
}
// 仅接口请求成功时执行
suspend fun <T> ApiResult<T>.onSuccess(block: suspend (T?) -> Unit) =
    apply { if (code == 0) block.invoke(data) }
// 接口请求失败时执行
suspend fun <T> ApiResult<T>.onFailure(block: suspend (result: ApiResult<T>) -> Unit) =
    apply { if (code != 0) block.invoke(this) }
// 无论成功与失败，均执行该方法
suspend fun <T> ApiResult<T>.onFinally(block: suspend (result: ApiResult<T>) -> Unit) =
    apply { block.invoke(this) }
