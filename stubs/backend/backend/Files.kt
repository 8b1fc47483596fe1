// Stand-in for the app's backend: the object store that uploadFileToOSS writes to. Files are kept
// in memory and served back at files/<id>/<name> (what ApiServer.download reads).
package backend

internal fun registerFileRoutes() {
    Backend.route("upload") { request ->
        val part = request.parts.firstOrNull { it.name == "file" } ?: fail(Backend.BAD_REQUEST, "缺少文件")
        val id = State.hex(8)
        val name = (part.fileName ?: "file").replace(Regex("[^A-Za-z0-9._-]"), "_")
        State.files[id] = StoredFile(part.contentType ?: "application/octet-stream", part.bytes)
        "${Backend.baseUrl}files/$id/$name"
    }
}
