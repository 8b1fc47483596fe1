/*
 * Sets the auth face-loading flag to false; faceFailure calls it on the main dispatcher.
 */
package melnovio.tenacity.tas.content

fun faceLoadingOff(auth: AtvAuth) {
    auth.loadingFace.value = false
}
