/*
 * Compares the current selfInfo profile picture, which may be null, with the given picture URL
 * through api.compareFace.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.selfInfo

internal class AtvAuthFaceCompare(
    private val pictureUrl: String?
) {
    suspend operator fun invoke() =
        api.compareFace(selfInfo?.profilePicture, pictureUrl)
}
