/*
 * Holds one member's profile, where only roomNo is required and every other field defaults to
 * null. The two identifiers are private, so callers read a single merged userId instead.
 */
package melnovio.tenacity.tas.model

/**
 * As a data class, equals, hashCode and copy still use the private id and memberId fields.
 */
data class UserInfo(
    private val id: Int?,
    private val memberId: Int?,
    val roomNo: Int,
    val age: Int? = null,
    val nickName: String? = null,
    val profilePicture: String? = null,
    val gender: Int? = null,
    val videoPrice: Int? = null,
    val voicePrice: Int? = null,
    val onlineStatus: Int? = null,
    val height: Int? = null,
    val weight: Int? = null,
    val birthday: String? = null,
    val job: String? = null,
    val homeTown: String? = null,
    val moodState: String? = null,
    val monthSalary: String? = null,
    val hasCar: String? = null,
    val hasHouse: String? = null,
    val memberDescribe: String? = null,
    val infoTopPhoto: List<UserTopPhotoInfo>? = null,
    val vipFlag: Int? = null,
    val chatUpStatus: Int? = null,
    val registerTime: Long? = null,
    val followNum: Int? = null,
    val isFollowMember: Int? = null,
    val fanNum: Int? = null,
    val chatUpEnable: Int? = null,
    val lastOnlineTime: Long? = null,
    val onlineTimeAgo: Long? = null,
    val realPersonStatus: Int? = null,
) {
    // A non-zero memberId wins; otherwise id, or 0 when both are missing.
    val userId: Int
        get() = if (memberId != null && memberId != 0) {
            // The null check smart-casts memberId to Int because it is a private val.
            memberId
        } else {
            // For example, memberId = 0 with id = 7 yields 7.
            id ?: 0
        }
}
