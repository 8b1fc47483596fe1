package melnovio.tenacity.tas.model

/**
 * @property memberId 会员ID
 * @property nickName 会员昵称
 * @property profilePicture 头像地址
 * @property intimacyScore 亲密度
 * @property onlineStatus 在线状态
 * @property lastOnlineTime 最后在线时间
 */
data class BestFriendInfo(val memberId: Int?,
                          val nickName: String?,
                          val profilePicture: String?,
                          val intimacyScore: Float?,
                          val onlineStatus: Int?,
                          val lastOnlineTime: Long?)
