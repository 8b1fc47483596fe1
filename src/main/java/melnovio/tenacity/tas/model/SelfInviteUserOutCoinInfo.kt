/*
 * Holds an invited user's income as a total and video, voice, chat and gift amounts, each nullable
 * text.
 */
package melnovio.tenacity.tas.model

data class SelfInviteUserOutCoinInfo(
    val memberId: Int,
    val roomNo: Int?,
    val nickName: String?,
    val profilePicture: String?,
    /** 总收益*/
    val totalIncome: String?,
    /** 视频*/
    val videoIncome: String?,
    /** 语音*/
    val voiceIncome: String?,
    /** 聊天*/
    val chatIncome: String?,
    /** 礼物*/
    val giftIncome: String?
)
