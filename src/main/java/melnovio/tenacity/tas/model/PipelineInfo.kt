/*
 * Groups a payment type code with a nullable list of purchase items.
 */
package melnovio.tenacity.tas.model

data class PipelineInfo(
    //微信充值类型
    val weixinPayType:Int?,
    //充值列表
    val chargeList:List<PipelineItemInfo>?
)
