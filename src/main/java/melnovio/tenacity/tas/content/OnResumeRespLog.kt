/*
 * Builds a log line pairing the earlier balance lb with the response balance, and either may print
 * null.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.model.SelfCoinInfo

internal class OnResumeRespLog(
    private val lb: String?,
    private val info: SelfCoinInfo?
) : () -> String {
    override fun invoke(): String {
        return "PopPurchase onResume [$lb] resp [${info?.balance}]"
    }
}
