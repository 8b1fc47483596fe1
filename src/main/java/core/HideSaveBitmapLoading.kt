/*
 * Clears the shared loadingSaveBitmap flag, undoing what showSaveBitmapLoading sets to true.
 */
package core

internal fun hideSaveBitmapLoading() {
    loadingSaveBitmap.value = false
}
