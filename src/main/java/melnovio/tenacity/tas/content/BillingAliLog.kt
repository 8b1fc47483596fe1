/*
 * Builds a log line that reports the Alipay resultStatus when called.
 */
package melnovio.tenacity.tas.content

internal class BillingAliLog(
    private val resultStatus: String
) : () -> String {
    override fun invoke(): String {
        return "launchBillingFlowByAli resultStatus $resultStatus"
    }
}
