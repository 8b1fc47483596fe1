/*
 * Suspends until the main dispatcher has set the shared say-hello loading flag back to false.
 */
package melnovio.tenacity.tas.content.chat

import melnovio.tenacity.tas.model.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun finishSayHelloLoadingOnMain(result: ApiResult<Any>) {
    withContext(Dispatchers.Main) {
        loadingSayHello.value = false
    }
}
