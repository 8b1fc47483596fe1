/*
 * Holds the current video and chat Pe values, their option lists, instructions and anchor level.
 */
package melnovio.tenacity.tas.model

data class SetPriceInfo(
    val nowVideoPe: Int?,
    val nowChatPe: Int?,
    val peInstructions: String?,
    val videoPeList: List<Int>?,
    val chatPeList: List<Int>?,
    val anchorLevel: String?,
)
