/*
 * Fetches the detail of one feed by id and returns the raw API result without touching any view
 * model state.
 */
package melnovio.tenacity.tas.content.feed

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.FeedDetailInfo

class FeedDetailRequest(
    private val feedId: Int,
) {
    suspend operator fun invoke(): ApiResult<FeedDetailInfo> = api.userFeedDetail(feedId)
}
