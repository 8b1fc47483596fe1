/*
 * Clears the real-name loading flag; nameFailure calls it on the main dispatcher.
 */
package melnovio.tenacity.tas.content

fun nameFailureMain(auth: AtvAuth) {
    auth.loadingRealName.value = false
}
