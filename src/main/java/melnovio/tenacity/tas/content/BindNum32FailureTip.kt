/*
 * Ends the bind loading state by clearing loadingStash after a failure.
 */
package melnovio.tenacity.tas.content

suspend fun AtvAuth.bindNum32FailureTip() {
    loadingStash.value = false
}
