/*
 * Clears the loading flag after a failed video delete, leaving selfVideos unchanged.
 */
package melnovio.tenacity.tas.content.user

// requestSelfVideoDelete 失败后结束加载。
internal fun PopUserMedia.finishVideoLoading() {
    loading.value = false
}
