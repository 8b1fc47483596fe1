/*
 * Ends the num32Ref lookup loading state by clearing loadingTakeNum32Ref.
 */
package melnovio.tenacity.tas.content

suspend fun AtvAuth.takeNum32RefFailureTip() {
    loadingTakeNum32Ref.value = false
}
