package melnovio.tenacity.tas.model

/**
 * 暂未回复用户信息 -> chat
 */
data class NoReplyYetUserInfo(
    val memberId: Int,
    val age: Int?,
    val gender: Int?,
    val nickName: String?,
    val profilePicture: String?,
    val vipFlag: Int?
)
