/*
 * Holds a sign-in result: a nullable token and a required id.
 */
package melnovio.tenacity.tas.model

data class SignInInfo(
    val token: String?,
    val id: Int,
)
