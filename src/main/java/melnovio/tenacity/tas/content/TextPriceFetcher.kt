/*
 * Suspending supplier that returns the ApiResult of api.getTextPrice() unchanged and does no error
 * handling of its own.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.SetPriceInfo

class TextPriceFetcher : suspend () -> ApiResult<SetPriceInfo> {
    override suspend fun invoke(): ApiResult<SetPriceInfo> {
        return api.getTextPrice()
    }
}
