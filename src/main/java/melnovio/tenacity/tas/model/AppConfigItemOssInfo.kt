/*
 * Holds nullable key pair, region, proxy suffix, bucket and image-domain strings.
 */
package melnovio.tenacity.tas.model

data class AppConfigItemOssInfo(
    val publicKey: String?,
    val privateKey: String?,
    val region: String?,
    val proxySuffix: String?,
    val bucket: String?,
    val imageDomain: String?

)
