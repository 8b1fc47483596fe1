/*
 * Describes one ranking category by id, title and remark, nesting further categories recursively.
 */
package melnovio.tenacity.tas.model

data class RankingTitleInfo(
    // 排行榜类型Id
    val rankingId: Int,
    // 排行榜类型名称
    val rankingTitle: String?,
    // 排行描述
    val rankingRemark: String?,
    //排行榜范围类型列表
    val rankingRangeList: List<RankingTitleInfo>?
)
