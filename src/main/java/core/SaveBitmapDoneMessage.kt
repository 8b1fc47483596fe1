/*
 * Returns the fixed log text that marks a gallery save as finished.
 */
package core

internal object SaveBitmapDoneMessage : () -> String {
    override fun invoke(): String = "saveBitmapToGallery Image saved to gallery"
}
