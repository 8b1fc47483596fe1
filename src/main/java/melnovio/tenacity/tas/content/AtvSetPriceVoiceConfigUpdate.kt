/*
 * Sets nowVideoPe on a copy of the voice config; a null config stays null.
 */
package melnovio.tenacity.tas.content

internal fun AtvSetPrice.updateVoiceConfig(price: Int) {
    voiceConfigs.value = voiceConfigs.value?.copy(nowVideoPe = price)
}
