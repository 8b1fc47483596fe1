/*
 * Clears the export loading flag directly, without switching to the main thread.
 */
package melnovio.tenacity.tas.content.invite

suspend fun exportExcelDone(summaries: AtvInviteSummaries) {
    summaries.loadingExportExcel.value = false
}
