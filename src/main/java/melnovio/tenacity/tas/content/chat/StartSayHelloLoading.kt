/*
 * Turns the shared say-hello loading flag on; the finish functions turn it off.
 */
package melnovio.tenacity.tas.content.chat

fun startSayHelloLoading() {
    loadingSayHello.value = true
}
