/*
 * Holds two nullable signature strings, named rsaSignature and aseSignature.
 */
package melnovio.tenacity.tas.model

data class EncryptedInfo(
    val rsaSignature: String?,
    val aseSignature: String?,
)
