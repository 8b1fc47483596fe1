/*
 * Wraps api.takeMyInviteInCoin as a suspend call and returns its ApiResult unchanged.
 */
package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult

suspend fun takeTodayRewardRequest(): ApiResult<Any> =
    api.takeMyInviteInCoin()
