/*
 * Wraps a nullable list of UserInfo, so a null content and an empty list are distinct states.
 */
package melnovio.tenacity.tas.model

data class SearchInfo(
    val content: List<UserInfo>?
)
