/*
 * Formats the gallery-save start log text with the given title when invoked.
 */
package core

internal class SaveBitmapStartMessage(private val title: String) : () -> String {
    override fun invoke(): String {
        return "saveBitmapToGallery start process ${title}"
    }
}
