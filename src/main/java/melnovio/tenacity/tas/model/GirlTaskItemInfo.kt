/*
 * Immutable record: missionFlag is required, and all four string fields are nullable.
 */
package melnovio.tenacity.tas.model

data class GirlTaskItemInfo(
    val missionFlag: Int,
    val missionIdentify: String?,
    val jumpOperation: String?,
    val missionTitle: String?,
    val buttonName: String?
)
