/*
 * Holds an invited user's profile, with total charm kept as text.
 */
package melnovio.tenacity.tas.model

data class SelfInviteUserInfo(
    val memberId: Int?,
    val roomNo: Int?,
    val nickName: String?,
    val profilePicture: String?,
    val totalCharm: String?
)
