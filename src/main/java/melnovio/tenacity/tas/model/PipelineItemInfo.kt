package melnovio.tenacity.tas.model

/**
 * Diamond counts are nullable Ints, while money is kept as a String.
 */
data class PipelineItemInfo(
    //赠送钻石
    val giftAmount:Int?,
    //购买钻石
    val buyAmount:Int?,
    //充值金额
    val money:String?,
    //微信充值方式
    val appWxType:Int?,
    //渠道商品id
    val chargeId:String?,
    //商品id
    val productId:String?
)
