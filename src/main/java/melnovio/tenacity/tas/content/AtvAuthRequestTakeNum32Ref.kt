/*
 * Sends num32 through takeNum32RefCall inside processRequest, then passes a success result and
 * num32 back to auth, or reports a failure with no details.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

internal suspend fun takeNum32RefRequest(num32: String, auth: AtvAuth) {
    processRequest { takeNum32RefCall(num32) }
        .onSuccess { auth.takeNum32RefSuccess(it, num32) }
        .onFailure { auth.takeNum32RefFailure() }
}
