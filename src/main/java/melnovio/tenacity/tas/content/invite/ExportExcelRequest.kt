/*
 * Fetches invite users' coin records for a date and phone, and returns the raw ApiResult.
 */
package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.model.SelfInviteUserOutCoinInfo

suspend fun exportExcelRequest(date: String, phone: String): ApiResult<List<SelfInviteUserOutCoinInfo>> {
    return api.myInviteUsersExcel(date, phone)
}
