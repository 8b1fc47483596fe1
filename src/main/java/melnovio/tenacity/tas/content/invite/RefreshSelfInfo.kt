/*
 * Suspending pass-through to requestRefreshSelfInfo, with no arguments and no result handling.
 */
package melnovio.tenacity.tas.content.invite

import melnovio.tenacity.tas.requestRefreshSelfInfo

suspend fun refreshSelfInfo() {
    requestRefreshSelfInfo()
}
