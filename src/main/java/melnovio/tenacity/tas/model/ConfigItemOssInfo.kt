/*
 * Holds five nullable strings: key pair, region, proxy suffix and bucket.
 */
package melnovio.tenacity.tas.model

data class ConfigItemOssInfo(
    val publicKey: String?,
    val privateKey: String?,
    val region: String?,
    val proxySuffix: String?,
    val bucket: String?
)
