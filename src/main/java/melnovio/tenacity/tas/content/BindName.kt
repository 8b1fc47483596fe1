/*
 * Submits the real-name bind through processRequest, then routes success to nameSuccess and
 * failure to nameFailure, both receiving the same auth.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

suspend fun bindName(realName: String, idCard: String, auth: AtvAuth) {
    processRequest {
        nameBindRequest(realName, idCard)
    }.onSuccess {
        nameSuccess(it, auth)
    }.onFailure {
        nameFailure(it, auth)
    }
}
