/*
 * Wraps a nullable list of GirlTaskItemInfo entries in one immutable record.
 */
package melnovio.tenacity.tas.model

data class GirlTaskInfo(
    val tasks: List<GirlTaskItemInfo>?
)
