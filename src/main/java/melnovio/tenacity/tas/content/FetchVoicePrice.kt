/*
 * Returns the ApiResult from the shared api object's getVoicePrice call unchanged.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.SetPriceInfo

suspend fun fetchVoicePrice(): ApiResult<SetPriceInfo> = api.getVoicePrice()
