package melnovio.tenacity.tas.model

/**
 * @property memberId 会员ID
 * @property nickName 会员昵称
 * @property profilePicture 头像地址
 * @property callId 通话ID
 * @property callStatus 通话状态
 * @property callType 通话类型
 * @property inviteTime 呼出时间
 * @property callTime 通话时间
 */
data class CallHistoryInfo(
        val callId: Int,
        val callType: Int?,
        val inviteTime: Long?,
        val callTime: Long?,
        val callStatus: Int?,
        val profilePicture: String?,
        val memberId: Int?,
        val nickName: String?
)
