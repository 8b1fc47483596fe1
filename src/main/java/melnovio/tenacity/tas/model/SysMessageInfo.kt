/*
 * Holds system message items, and the list itself may be null.
 */
package melnovio.tenacity.tas.model

data class SysMessageInfo(
    val content: List<SysMessageItemInfo>?
)
