/*
 * Passes the new voice price unchanged to the shared api client.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult

internal suspend fun requestSetVoiceApi(price: Int): ApiResult<Any> {
    return api.setVoicePrice(price)
}
