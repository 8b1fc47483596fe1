/*
 * Maps an AppGiftMessage to a GiftInfo, turning a null giftId into 0.
 */
package melnovio.tenacity.tas.model

/**
 * Each read builds a new GiftInfo with fixed final arguments 1 and -1.
 */
val AppGiftMessage.toGiftInfo
    get() = GiftInfo(
        this.giftId ?: 0,
        this.giftName,
        this.giftAmount,
        this.giftImgUrl,
        this.srcUrl,
        this.dynamicEffect,
        1,
        -1
    )
