/*
 * Pairs optional version info with an optional encrypted system account configuration.
 */
package melnovio.tenacity.tas.model

data class AppConfigInfo(
    val versionInfoDto: VersionInfo?,
    val sysAccountConfig: EncryptedInfo?
)
