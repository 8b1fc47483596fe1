/*
 * Clears the loading flag after a failed picture fetch, leaving selfPictures unchanged.
 */
package melnovio.tenacity.tas.content.user

// requestSelfPictures 失败后结束加载。
internal fun PopUserMedia.finishPicturesLoading() {
    loading.value = false
}
