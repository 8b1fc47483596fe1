/*
 * Helpers for media addressed by a Uri or file path. getFileFromUri resolves a MIME type, maps it
 * to an extension and copies the stream into a new file in cacheDir. The other helpers read image
 * bounds without decoding pixels, read a video's size and whole-second duration, and save a
 * video's frame at time zero as a PNG in cacheDir. Files created here are named with selfId, a
 * _temp_ marker and the current time in milliseconds, and nothing here deletes them.
 */
package core

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import melnovio.tenacity.tas.selfId
import java.io.File
import java.io.InputStream

/**
 * Returns null at the first missing step: a null uri, an unknown MIME type, no extension for that
 * type, or a null stream. For example, a content URI typed image/png maps to png, so the copy ends
 * in .png. use closes the stream even if copying throws.
 */
fun getFileFromUri(context: Context, uri: Uri?): File? {
    uri ?: return null
    val mimeType = getMimeTypeFromUri(context, uri)
    val ext = getExtensionFromMimeType(mimeType) ?: return null
    val inputStream = context.contentResolver.openInputStream(uri) ?: return null
    return inputStream.use { createTempFileFrom(it, context.cacheDir, ".$ext") }
}

private fun createTempFileFrom(
    inputStream: InputStream,
    directory: File,
    ext: String
): File {
    // createTempFile adds a generated unique part to the prefix, so two calls in the same
    // millisecond still get distinct files.
    val file = File.createTempFile(
        "${selfId}_temp_${System.currentTimeMillis()}",
        ext,
        directory
    )
    file.outputStream().use { fo ->
        val buffer = ByteArray(8192)
        var len: Int
        // read returns -1 at end of stream. Each pass writes only the len bytes actually read, so
        // the last partial buffer is not padded.
        while (inputStream.read(buffer).also { len = it } != -1) {
            fo.write(buffer, 0, len)
        }
    }
    return file
}

fun getMimeTypeFromUri(context: Context, uri: Uri): String? {
    // Content URIs ask the resolver for the type. Any other scheme, such as file, falls back to
    // the extension found in the URI string, so a path with no known extension gives null.
    return if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
        val contentResolver: ContentResolver = context.contentResolver
        contentResolver.getType(uri)
    } else {
        val fileExtension: String =
            MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            fileExtension
        )
    }
}

/**
 * A null type stops early, and a type MimeTypeMap does not know also yields null.
 */
fun getExtensionFromMimeType(mimeType: String?): String? {
    return when (mimeType) {
        null -> null
        else -> MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
    }
}

fun getImageDetails(filePath: String): Pair<Int, Int> {
    // inJustDecodeBounds fills only outWidth and outHeight and returns no bitmap, so no pixel
    // memory is allocated. If the bounds cannot be read, both values are -1.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(filePath, options)
    return options.outWidth.also {
        printInfo { "uris getImageDetails output [${it}x${options.outHeight}] $filePath" }
    } to options.outHeight
}

fun getVideoDetails(filePath: String): Triple<Int, Int, Int> {
    val mediaMetadataRetriever = MediaMetadataRetriever()
    // setDataSource throws for an unreadable path and the exception propagates, but finally still
    // releases the retriever. Missing or non-numeric fields become 0. The duration is milliseconds
    // divided by 1000 with truncation, so 5999 ms gives 5.
    return try {
        mediaMetadataRetriever.setDataSource(filePath)
        val width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        val duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        val videoWidth = width?.toIntOrNull() ?: 0
        val videoHeight = height?.toIntOrNull() ?: 0
        val videoDuration = duration?.toLongOrNull() ?: 0L
        printInfo { "uris getVideoDetails output [${videoWidth}x${videoHeight}][${videoDuration / 1000}s] $filePath" }
        Triple(videoWidth, videoHeight, (videoDuration / 1000).toInt())
    } finally {
        mediaMetadataRetriever.release()
    }
}

fun extractFirstFrameToCache(context: Context, filePath: String): File? {
    val mediaMetadataRetriever = MediaMetadataRetriever()
    var frameFile: File? = null
    try {
        mediaMetadataRetriever.setDataSource(filePath)
        // Asks for the frame at time zero. A null bitmap leaves frameFile null and writes no file.
        val bitmap = mediaMetadataRetriever.getFrameAtTime(0)
        if (bitmap != null) {
            // 将第一帧图片保存到缓存目录
            val file = File(context.cacheDir, "${selfId}_temp_${System.currentTimeMillis()}.png")
            val fos = file.outputStream()
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
            frameFile = file
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        mediaMetadataRetriever.release()
    }
    return frameFile
}
