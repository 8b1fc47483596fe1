/*
 * Carries one user's ranking entry: charm total and gap with its text, position, gift, profile and
 * room details.
 */
package melnovio.tenacity.tas.model

/**
 * Only memberId is non-nullable; every other field may be null.
 */
data class RankingUserInfo(
    // 赠送礼物给被送礼人的memberId
    val memberId:Int,
    val totalCharm: Int?,
    // 魅力差
    val charmDifference: Int?,
    val charmDifferenceDesc:String?,
    // 赠送礼物给被送礼人的ranking
    val ranking:Int?,
    // 赠送礼物
    val awardGift:String?,
    // 赠送礼物给被送礼人的昵称
    val nickName:String?,
    // 赠送礼物给被送礼人的头像
    val profilePicture:String?,
    // 赠送礼物给被送礼人的年龄
    val age:Int?,
    // 赠送礼物给被送礼人的房间号
    val roomNo:Int?,
    // 赠送礼物给被送礼人的直播间模糊背景图
    val backgroundUrl:String?,
    //赠送礼物给被送礼人的vip标志
    val vipFlag:Int?
)
