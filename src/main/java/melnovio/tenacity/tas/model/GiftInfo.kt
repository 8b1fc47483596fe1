/*
 * Immutable gift record; only id is non-null, and every other field is nullable.
 */
package melnovio.tenacity.tas.model

data class GiftInfo(
    val id: Int,
    val giftName: String?,
    val giftPrice: Int?,
    val giftImgUrl: String?,
    val srcUrl: String?,
    val dynamicEffect: String?,
    val isCanSend: Int?,
    val expireTime: Int?
)
