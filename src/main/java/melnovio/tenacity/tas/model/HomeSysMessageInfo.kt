/*
 * Immutable record of four nullable fields; releaseTime is a Long, not an Int.
 */
package melnovio.tenacity.tas.model

data class HomeSysMessageInfo(
    val isRead: Int?,
    val msgContent: String?,
    val msgTitle: String?,
    val releaseTime: Long?
)
