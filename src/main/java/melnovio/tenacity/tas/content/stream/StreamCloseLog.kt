/*
 * Supplies the fixed stream-close log message as a reusable no-argument function object.
 */
package melnovio.tenacity.tas.content.stream

internal object StreamCloseLog : () -> String {
    override fun invoke() = "Stream streamClose"
}
