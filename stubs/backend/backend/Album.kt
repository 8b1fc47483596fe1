// Stand-in for the app's backend: users' album pictures and videos, reviewed before others see them.
package backend

/** A picture or video of an album; status 0 under review, 1 approved. */
class Media(val id: Int, val ownerId: Int, val url: String, val width: Int, val height: Int) {
    var status = 0
}

internal fun registerAlbumRoutes() {
    Backend.route("userPictures") { request ->
        album(State.pictures, request).map {
            mapOf("headImageUrl" to it.url, "imageId" to it.id, "width" to it.width, "height" to it.height, "status" to it.status)
        }
    }

    Backend.route("userVideos") { request ->
        album(State.videos, request).map {
            mapOf("id" to it.id, "videoStatus" to it.status, "videoUrl" to it.url, "videoWidth" to it.width, "videoHeight" to it.height)
        }
    }

    Backend.route("userPicturesInsert") { request -> insert(State.pictures, request) }

    Backend.route("userVideosInsert") { request -> insert(State.videos, request) }

    Backend.route("userPicturesAdjustment") { request ->
        val me = request.me
        remove(State.pictures, me, request.string("imageId"))
        // the order the app sends; ids not hers (the add slot's 0) are skipped
        val order = request.string("after").split(",").mapNotNull { it.trim().toIntOrNull() }
        val mine = State.pictures.filter { it.ownerId == me.id }
        State.pictures.removeAll(mine.toSet())
        State.pictures += mine.sortedBy { picture -> order.indexOf(picture.id).let { if (it < 0) Int.MAX_VALUE else it } }
        null
    }

    Backend.route("userVideosRemove") { request ->
        remove(State.videos, request.me, request.string("videoId"))
        null
    }

    // the moderators pass every picture and video waiting for review
    Backend.reviewers += { (State.pictures + State.videos).forEach { it.status = 1 } }
}

/** The user's album: all of it for herself, the approved items for others. */
private fun album(list: List<Media>, request: Request): List<Media> {
    val user = userOf(request.int("userId"))
    return list.filter { it.ownerId == user.id && (user.id == request.me.id || it.status == 1) }
}

/** Adds a pending item from "url#w#h". */
private fun insert(list: MutableList<Media>, request: Request): Any? {
    val parts = request.string("content").split("#")
    if (parts[0].isBlank()) fail(Backend.BAD_REQUEST, "缺少参数 content")
    list += Media(State.nextId(), request.me.id, parts[0], parts.getOrNull(1)?.toIntOrNull() ?: 0, parts.getOrNull(2)?.toIntOrNull() ?: 0)
    return null
}

/** Deletes one of her own items; another's or an unknown id is refused. */
private fun remove(list: MutableList<Media>, me: User, id: String) {
    val item = list.firstOrNull { it.id.toString() == id && it.ownerId == me.id } ?: fail(Backend.BAD_REQUEST, "内容不存在")
    list -= item
}
