/*
 * Identifies a ranking and sub-ranking by id, with an optional full title and remark.
 */
package melnovio.tenacity.tas.model

data class AppRankingTitleInfo(
    val rankingId: Int,
    val subRankingId: Int,
    val rankingTitleFull: String?,
    val rankingRemark: String?
)
