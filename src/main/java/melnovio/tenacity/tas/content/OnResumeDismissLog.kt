/*
 * Builds the log line written when a changed balance dismisses the purchase dialog.
 */
package melnovio.tenacity.tas.content

internal class OnResumeDismissLog(
    private val lb: String?
) : () -> String {
    override fun invoke(): String {
        return "PopPurchase onResume [$lb] resp dismiss"
    }
}
