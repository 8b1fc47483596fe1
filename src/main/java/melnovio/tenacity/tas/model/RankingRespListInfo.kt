/*
 * Pairs a nullable list of ranked users with one nullable rank value.
 */
package melnovio.tenacity.tas.model

data class RankingRespListInfo(
    // 排行列表
    val rankingList:List<RankingUserInfo>?,
    // 排行
    val ranking:Int?
)
