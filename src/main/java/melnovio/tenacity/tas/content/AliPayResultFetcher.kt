/*
 * Runs Alipay payV2 on the order body as a suspend function value and returns the SDK's result
 * map.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.OrderByAliInfo

import com.alipay.sdk.app.PayTask

internal class AliPayResultFetcher(
    private val payTask: PayTask,
    private val order: OrderByAliInfo
) : suspend () -> Map<String, String> {
    override suspend fun invoke(): Map<String, String> {
        return payTask.payV2(order.body, true)
    }
}
