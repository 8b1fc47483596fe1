/*
 * Pairs a minimum supported version with the current version, both nullable.
 */
package melnovio.tenacity.tas.model

data class VersionInfo(
    val minVersion: Int?,//最小支持版本号
    val versionNo: Int?//当前版本号
)
