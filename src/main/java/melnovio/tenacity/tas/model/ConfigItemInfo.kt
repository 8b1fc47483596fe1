/*
 * Holds one type and value string pair; either may be null.
 */
package melnovio.tenacity.tas.model

data class ConfigItemInfo(
    val type: String?,
    val value: String?,
)
