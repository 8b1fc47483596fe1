/*
 * A no-argument function object that returns the fixed app stop lifecycle text when invoked.
 */
package core

internal object AppOnStopMessage : () -> String {
    override fun invoke(): String = "App onStop"
}
