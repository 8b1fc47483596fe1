package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

internal suspend fun AtvAuth.requestTakeNum32Ref(num32: String) {
    // Sends the request; the success handler gets the same num32 and this activity.
    processRequest(takeNum32Request(num32))
        .onSuccess(takeNum32Success(num32, this))
        .onFailure(takeNum32Failure(this))
}
