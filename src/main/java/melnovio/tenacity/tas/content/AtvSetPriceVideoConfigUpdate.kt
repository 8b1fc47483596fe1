/*
 * Replaces the video config with a copy holding the new price; a null config stays null.
 */
package melnovio.tenacity.tas.content

internal fun AtvSetPrice.updateVideoConfig(price: Int) {
    videoConfigs.value = videoConfigs.value?.copy(nowVideoPe = price)
}
