/*
 * Holds every balance and count as a nullable String rather than a number, so arithmetic needs
 * parsing first.
 */
package melnovio.tenacity.tas.model

data class SelfCoinInfo constructor(
    val balance: String?,
    val goldBalance: String?,
    val coinNum: String?,
    val cashBalance: String?,
    val cashGiftBalance: String?,
    val withdrawInstructions: String?
)
