/*
 * Passes the real name and ID card number straight to the api's bindRealName call.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.api

suspend fun nameBindRequest(realName: String, idCard: String) =
    api.bindRealName(realName, idCard)
