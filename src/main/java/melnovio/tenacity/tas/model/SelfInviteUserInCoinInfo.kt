/*
 * Holds one incoming coin record for an invited user; every field except recordId may be null.
 */
package melnovio.tenacity.tas.model

data class SelfInviteUserInCoinInfo(
    val recordId: Int,
    val memberId: Int?,
    val roomNo: Int?,
    val nickName: String?,
    val profilePicture: String?,
    val detailedTitle: String?,
    val detailedDesc: String?,
    /** 时间*/
    val detailedTime: Long?,
    /** 状态*/
    val receiveStatus: Int?
)
