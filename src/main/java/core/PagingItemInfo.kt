/*
 * Holds an item's id, an integer type and any payload.
 */
package core

data class PagingItemInfo (
    val id: String,
    val type: Int,
    val data: Any?
)
