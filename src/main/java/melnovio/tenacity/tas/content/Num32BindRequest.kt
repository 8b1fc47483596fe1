/*
 * Forwards realName, idCard, num32 and num32Ref unchanged to the api's bindNum32 call.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.api

suspend fun num32BindRequest(realName: String, idCard: String, num32: String,num32Ref:String) =
    api.bindNum32(realName, idCard, num32,num32Ref)
