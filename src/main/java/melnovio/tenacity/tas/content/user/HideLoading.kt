/*
 * Sets the PopUserMedia loading flag to false, on the calling thread.
 */
package melnovio.tenacity.tas.content.user

fun PopUserMedia.hideLoading() {
    loading.value = false
}
