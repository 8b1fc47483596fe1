/*
 * A basic member profile in which only memberId is guaranteed non-null.
 */
package melnovio.tenacity.tas.model

data class SimpleUserInfo(
    val memberId: Int,
    val nickName: String?,
    val profilePicture: String?,
    val realPersonStatus: Int?,
    val gender: Int?,
    val vipFlag: Int?
)
