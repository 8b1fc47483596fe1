/*
 * Holds nullable string fields plus an Int receiveStatus, with counts and profits kept as strings
 * rather than numbers.
 */
package melnovio.tenacity.tas.model

data class SelfInviteSummaryInfo(
    val topImage: String?,
    val ruleUrl: String?,
    val invitationUserCount: String?,
    val totalProfit: String?,
    val todayProfit: String?,
    val invitationCode: String?,
    val receiveStatus: Int?,
)
