/*
 * Reports a finished download by passing the local file to the nullable-file callback.
 */
package core

import java.io.File

internal fun notifyDownloadSuccess(callback: (File?) -> Unit, local: File) {
    callback(local)
}
