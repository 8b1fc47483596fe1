/*
 * Pairs an optional ConfigItemOssInfo with an optional list of ConfigItemInfo entries.
 */
package melnovio.tenacity.tas.model

data class ConfigInfo(
    val ucAccount: ConfigItemOssInfo?,
    val configList: List<ConfigItemInfo>?,
)
