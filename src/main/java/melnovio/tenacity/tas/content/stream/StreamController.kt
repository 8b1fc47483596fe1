package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.printInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object StreamController {
	suspend fun streamClose(closeReason : Int){
		val response = processRequest { api.streamClose(closeReason) }
		(response
			.onSuccess {
				// State updates run on Main, and loadingClose is cleared on both outcomes so the
				// closing indicator never stays on.
				withContext(Dispatchers.Main) {
					printInfo { "Stream streamClose success" }
					loadingClose.value = false
					// Only a successful close resets the status to idle; on failure the current
					// status is kept.
					processStreamStatus(streamStatusIdle)
				}
			}).onFailure{
				withContext(Dispatchers.Main) {
					printInfo { "Stream streamClose failure" }
					loadingClose.value = false
				}
			}
	}
}
