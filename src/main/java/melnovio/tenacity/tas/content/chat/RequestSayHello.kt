/*
 * Picks the say-hello endpoint from selfInfo's gender: 2 calls sayHelloByGirl, and any other value
 * or a null selfInfo calls sayHelloByBoy.
 */
package melnovio.tenacity.tas.content.chat

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.ApiResult
import melnovio.tenacity.tas.selfInfo

suspend fun requestSayHello(userId: Int): ApiResult<Any> {
    val isGirl = selfInfo?.gender == 2
    return if (isGirl) {
        api.sayHelloByGirl(userId)
    } else {
        api.sayHelloByBoy(userId)
    }
}
