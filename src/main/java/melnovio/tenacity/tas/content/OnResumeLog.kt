/*
 * Builds the log line written before the coin info is requested.
 */
package melnovio.tenacity.tas.content

internal class OnResumeLog(
    private val lb: String?
) : () -> String {
    override fun invoke(): String {
        return "PopPurchase onResume [$lb] requestSelfUserCoinInfo"
    }
}
