package melnovio.tenacity.tas.content

import android.graphics.Bitmap

import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

import core.uploadFileToOSS
import core.writeBitmapToDisk

suspend fun bindFace(source: Bitmap, auth: AtvAuth) {
    // If writing fails, the stack trace is printed and file becomes null, which is still passed on
    // to the upload.
    val file = runCatching { writeBitmapToDisk(source) }
        .onFailure(Throwable::printStackTrace)
        .getOrNull()
    // The image is uploaded first; only its resulting address goes into the bind request.
    val url = uploadFileToOSS(file, true)
    processRequest {
        AtvAuthFaceCompare(url)()
    }.onSuccess {
        AtvAuthFaceBindDone(auth)(it)
    }.onFailure {
        faceFailure(it, auth)
    }
}
