/*
 * Forwards num32 to api.takeNum32Refer and returns that ApiResult directly.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult

suspend fun takeNum32RefCall(
    num32: String
): ApiResult<String> {
    return api.takeNum32Refer(num32)
}
