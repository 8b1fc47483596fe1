package melnovio.tenacity.tas.model

/**
 * All fields are nullable, so a record may lack its URL.
 */
data class UserVideoInfo(
    val id: Int?,//视频ID
    val videoStatus: Int?,//视频审核状态
    val videoUrl: String?,//视频链接
    val videoWidth: Int?,//视频宽
    val videoHeight: Int?//视频高
)
