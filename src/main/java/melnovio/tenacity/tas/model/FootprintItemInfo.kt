/*
 * Holds three nullable text values; none has a default, so each must be passed, even as null.
 */
package melnovio.tenacity.tas.model

data class FootprintItemInfo(
    val performanceTitle: String?,
    val todayNumDesc: String?,
    val yesterdayNumDesc: String?
)
