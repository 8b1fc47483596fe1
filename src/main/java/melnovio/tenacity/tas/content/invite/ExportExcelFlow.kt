/*
 * Runs the export request for the given date and phone, passes its value to exportExcelSuccess, or
 * on failure calls exportExcelDone on the main thread.
 */
package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onFinally
import core.tip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportExcelFlow(date: String, phone: String, summaries: AtvInviteSummaries) {
    // A null success value becomes its empty form through orEmpty before exportExcelSuccess
    // receives it.
    processRequest {  exportExcelRequest(date, phone) }.onSuccess {exportExcelSuccess(summaries, it.orEmpty()) }.onFailure {
        withContext(Dispatchers.Main) {
            exportExcelDone(summaries)
        }
    }.onFinally { result ->
        withContext(Dispatchers.Main) {
            // A null or empty message shows no tip.
            if (!result.message.isNullOrEmpty()) {
                tip(result.message)
            }
        }
    }
}
