/*
 * Sends the four strings to api.bindNum32 through processRequest, then routes the result to
 * bindNum32Success or bindNum32Failure, each of which moves to the main dispatcher before touching
 * state.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

suspend fun AtvAuth.bindNum32Request(
    realName: String,
    idCard: String,
    num32: String,
    num32Ref: String
) {
    val result = processRequest {
        api.bindNum32(realName, idCard, num32, num32Ref)
    }

    result.onSuccess {
        bindNum32Success()
    }.onFailure {
        bindNum32Failure()
    }
}
