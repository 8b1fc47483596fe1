/*
 * On the main thread, clears the export loading flag once the record list has been fetched.
 */
package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.model.SelfInviteUserOutCoinInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportExcelSuccess(summaries: AtvInviteSummaries, list: List<SelfInviteUserOutCoinInfo>) {
    withContext(Dispatchers.Main) {
        summaries.loadingExportExcel.value = false
    }
}
