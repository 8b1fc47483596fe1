/*
 * A no-argument function object that returns the fixed app start lifecycle text when invoked.
 */
package core

internal object AppOnStartMessage : () -> String {
    override fun invoke(): String = "App onStart"
}
