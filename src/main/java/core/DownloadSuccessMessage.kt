/*
 * Formats the download-success log line from the URL and the local file's absolute path when
 * invoked.
 */
package core

import java.io.File

internal class DownloadSuccessMessage(private val url: String, private val local: File) : () -> String {
    override fun invoke(): String {
        return "requireDownloadFile download successful $url local ${local.absolutePath}"
    }
}
