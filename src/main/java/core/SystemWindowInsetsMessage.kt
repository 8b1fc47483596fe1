package core

/**
 * Reads swit and swib only when invoked, so the text shows their current values.
 */
internal object SystemWindowInsetsMessage : () -> String {
    override fun invoke(): String {
        return "initializeSystemWindowInsets systemWindowInsetTop ${swit} systemWindowInsetBottom ${swib}"
    }
}
