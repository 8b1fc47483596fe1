/*
 * Reports a failed download by passing null to the callback instead of a file.
 */
package core

import java.io.File

internal fun notifyDownloadFailure(callback: (File?) -> Unit) {
    callback(null)
}
