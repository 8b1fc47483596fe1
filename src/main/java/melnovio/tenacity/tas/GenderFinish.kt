package melnovio.tenacity.tas

internal fun finishGenderSelect() {
    // The processing flag is cleared before the navigation event is emitted.
    genderProcessing.value = false
    // One-shot navigation event: emit it, then reset it
    signInEvent.value = "home"
    signInEvent.value = null
}
