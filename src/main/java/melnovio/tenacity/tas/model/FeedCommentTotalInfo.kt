/*
 * Wraps a nullable list of FeedCommentInfo, so callers must handle null content.
 */
package melnovio.tenacity.tas.model

data class FeedCommentTotalInfo(
    val content: List<FeedCommentInfo>?,
)
