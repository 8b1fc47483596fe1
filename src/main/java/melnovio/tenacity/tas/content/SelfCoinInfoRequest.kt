/*
 * Wraps the API's self coin info call as a suspend function value so that processRequest can run
 * it.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.SelfCoinInfo

internal class SelfCoinInfoRequest : suspend () -> ApiResult<SelfCoinInfo> {
    override suspend fun invoke(): ApiResult<SelfCoinInfo> {
        return api.selfUserCoinInfo()
    }
}
