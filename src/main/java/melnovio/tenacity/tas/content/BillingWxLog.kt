/*
 * Builds a log line that names the app id of a WeChat request.
 */
package melnovio.tenacity.tas.content

internal class BillingWxLog(
    private val appId: String
) : () -> String {
    override fun invoke(): String {
        return "wxRequest launch by id $appId"
    }
}
