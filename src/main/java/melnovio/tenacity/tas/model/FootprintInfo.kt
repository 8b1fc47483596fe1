/*
 * Pairs a nullable title text and image with a nullable list of FootprintItemInfo rows.
 */
package melnovio.tenacity.tas.model

data class FootprintInfo(
    val titleText: String?,
    val titleImage: String?,
    val performanceList: List<FootprintItemInfo>?
)
