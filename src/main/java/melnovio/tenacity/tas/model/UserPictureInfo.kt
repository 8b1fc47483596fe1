/*
 * Carries a head image's URL, ID, size and status, each nullable.
 */
package melnovio.tenacity.tas.model

data class UserPictureInfo(
    val headImageUrl: String?,
    //头像图片ID
    val imageId: Int?,
    //头像图片宽度
    val width: Int?,
    //头像图片高度
    val height: Int?,
    //状态
    val status: Int?
)
