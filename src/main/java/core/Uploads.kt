/*
 * Wraps a local file as one multipart part, posts it through api.upload with the image flag as 1
 * or 0, and returns the string payload of a successful reply.
 */
package core

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import java.io.File
import java.net.URLConnection
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Uploads a local file to the backend's file store and returns the url it is served from. Null
 * means no file or a failed upload. isImage is true for pictures and false for video and voice.
 */
suspend fun uploadFileToOSS(file: File?, isImage: Boolean): String? {
    // A null path, a missing file or a directory returns null before any request is made.
    if (file == null || !file.isFile) {
        return null
    }
    // The type is guessed from the file name alone: a.jpg gives image/jpeg, while an unknown
    // extension falls back to application/octet-stream.
    val type = (URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream").toMediaTypeOrNull()
    // The part is sent under the form name "file", with the file's own name as its filename.
    val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody(type))
    var url: String? = null
    // url is written only inside the onSuccess block, so any other outcome leaves it null.
    processRequest { api.upload(part, if (isImage) 1 else 0) }.onSuccess { url = it }
    return url
}
