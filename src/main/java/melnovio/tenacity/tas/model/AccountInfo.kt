/*
 * Immutable record in which only id and roomNo are required, while every other property is
 * nullable, so callers must handle null for each of them.
 */
package melnovio.tenacity.tas.model

/**
 * As a data class, its equals, hashCode, copy and componentN functions come from every constructor
 * property, so two instances are equal only when all their values match.
 */
data class AccountInfo(
    val id: Int,
    val roomNo: Int,
    val age: Int?,
    val nickName: String?,
    val profilePicture: String?,
    val gender: Int?,
    val height: Int?,
    val weight: Int?,
    val birthday: String?,
    val job: String?,
    val homeTown: String?,
    val moodState: String?,
    val monthSalary: String?,
    val hasCar: String?,
    val hasHouse: String?,
    val memberDescribe: String?,
    val realName: String?,
    val idCardNumber: String?,
    val realNameStatus: Int?,
    val zfbAccount: String?,
    val bankCard: String?,
    val bankName: String?,
    val realPersonStatus: Int?,
    val realPersonImg: String?,
    val inviteRoomNo: Int?,
    val inviteNickName: String?,
    val dynamicNum: Int?,
    val followNum: Int?,
    val fanNum: Int?,
    val goldBeanNum: Int?,
    val diamondNum: Int?,
    val showInviteEntrance: Int?,
    val showMemberInvite: Int?,
    val showHeartLevelNewMission: Int?,
    val profilePictureAudit: Int?
)
