/*
 * Passes the feed's dynamic id and userWant to the like API, returning its result without
 * processRequest wrapping.
 */
package melnovio.tenacity.tas.content.feed

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.FeedDetailInfo

suspend fun likeFeedRequest(data: FeedDetailInfo, userWant: Int): ApiResult<Any> {
    return api.feedLike(data.dynamicId, userWant)
}
