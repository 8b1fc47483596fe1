/*
 * Sets the shared loadingSaveBitmap flag to true, and hideSaveBitmapLoading resets it to false.
 */
package core

internal fun showSaveBitmapLoading() {
    loadingSaveBitmap.value = true
}
