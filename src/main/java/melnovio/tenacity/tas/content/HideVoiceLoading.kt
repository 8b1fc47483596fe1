/*
 * Sets loading to false on the caller's thread, without switching to Main.
 */
package melnovio.tenacity.tas.content

fun AtvSetPrice.hideVoiceLoading() {
    loading.value = false
}
