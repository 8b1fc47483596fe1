package melnovio.tenacity.tas.model

/**
 * 我邀请的人 -> 我的邀请码
 */
data class InviteCodeInfo(val roomNo: Int?, val nickName: String?)
