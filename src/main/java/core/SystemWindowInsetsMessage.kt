package core

/**
 * Reads windowInsetTop and windowInsetBottom only when invoked, so the text shows their current
 * values.
 */
internal object SystemWindowInsetsMessage : () -> String {
    override fun invoke(): String {
        return "initializeSystemWindowInsets systemWindowInsetTop ${windowInsetTop} systemWindowInsetBottom ${windowInsetBottom}"
    }
}
