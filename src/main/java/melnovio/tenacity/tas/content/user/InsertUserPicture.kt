/*
 * Records an uploaded picture by sending the output reference together with the local file's width
 * and height to the picture insert API.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import core.getImageDetails

suspend fun insertUserPicture(
    path: String,
    output: String
): ApiResult<Any> {

    val (w, h) = getImageDetails(path)
    // The picture is stored as "url#width#height"
    return api.userPicturesInsert(
        "${output}#${w}#${h}"
    )
}
