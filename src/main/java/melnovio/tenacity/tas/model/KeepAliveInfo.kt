package melnovio.tenacity.tas.model

/**
 * 聊天保活接口 -> chat
 */
data class KeepAliveInfo(
    val callHeartInfo: StreamStatus?,
    val isCalling: Int?,
    val serverTime: Long?
)
