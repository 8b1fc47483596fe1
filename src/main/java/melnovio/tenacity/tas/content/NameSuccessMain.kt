/*
 * Requests a refresh of the user's own info, then clears the real-name loading flag.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.requestRefreshSelfInfo

fun nameSuccessMain(auth: AtvAuth) {
    requestRefreshSelfInfo()
    auth.loadingRealName.value = false
}
