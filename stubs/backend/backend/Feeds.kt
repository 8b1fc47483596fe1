// Stand-in for the app's backend: feeds (posts with pictures or a video), their likes and comments,
// and reports of feeds and users. New feeds and comments wait for review: until passed, only their
// author sees them.
package backend

private const val PAGE_SIZE = 20
private val REPORT_TYPES = setOf("涉政/诋毁", "广告/推销", "低俗/色情", "欺骗", "盗图/侵权", "其它原因")

private class Feed(val id: Int, val author: User, val content: String, val video: String?, val cover: String?, val pictures: List<String>) {
    val time = System.currentTimeMillis()
    /** 0 under review, 1 passed. */
    var status = 0
    val likes = LinkedHashSet<Int>()
}

private class Comment(val id: Int, val feed: Feed, val author: User, val content: String, val replyTo: Comment?) {
    val time = System.currentTimeMillis()
    var status = 0
}

private class Report(val reporter: User, val source: Int, val targetId: Int, val type: String, val reason: String, val pictures: List<String>)

/** Newest first (ids grow with time). */
private val feeds = sortedMapOf<Int, Feed>(reverseOrder())
private val comments = sortedMapOf<Int, Comment>(reverseOrder())
private val reports = ArrayList<Report>()

internal fun registerFeedRoutes() {
    Backend.reviewers += {
        feeds.values.forEach { it.status = 1 }
        comments.values.forEach { it.status = 1 }
    }

    Backend.route("feedCreate") { request ->
        val me = request.me
        val content = request.string("content").trim()
        if (content.isEmpty()) fail(Backend.BAD_REQUEST, "请输入内容")
        val id = State.nextId()
        feeds[id] = when (request.int("type")) {
            0 -> {
                val pictures = request.stringOrNull("pictureUrlList").orEmpty().split(',').filter { it.isNotEmpty() }
                if (pictures.size !in 1..4) fail(Backend.BAD_REQUEST, "请选择1到4张图片")
                pictures.forEach { checkMedia(it) }
                Feed(id, me, content, null, null, pictures)
            }
            1 -> {
                val video = checkMedia(request.string("videoUrl"))
                val cover = request.stringOrNull("videoCoverUrl")?.takeIf { isUpload(it) } ?: fail(Backend.BAD_REQUEST, "媒体上传失败")
                Feed(id, me, content, video, cover, emptyList())
            }
            else -> fail(Backend.BAD_REQUEST, "请选择图片或视频")
        }
        null
    }

    Backend.route("feedList") { request ->
        page(feeds.values.filter { it.visibleTo(request.me) }, request.int("lastFeedId"), request.int("pageNo")) { it.id }
            .map { feedInfo(request.me, it) }
    }

    Backend.route("userFeedList") { request ->
        val user = userOf(request.int("userId"))
        page(feeds.values.filter { it.author == user && it.visibleTo(request.me) }, 0, request.int("pageNo")) { it.id }
            .map { feedInfo(request.me, it) }
    }

    Backend.route("userFeedDetail") { request -> feedInfo(request.me, feedOf(request.me, request.int("feedId"))) }

    Backend.route("feedLike") { request ->
        val feed = feedOf(request.me, request.int("dynamicId"))
        when (request.int("type")) {
            1 -> feed.likes += request.me.id
            0 -> feed.likes -= request.me.id
            else -> fail(Backend.BAD_REQUEST, "参数 type 无效")
        }
        null
    }

    Backend.route("feedDelete") { request ->
        val feed = feedOf(request.me, request.int("dynamicId"))
        if (feed.author != request.me) fail(Backend.BAD_REQUEST, "只能删除自己的动态")
        feeds.remove(feed.id)
        comments.values.removeAll { it.feed == feed }
        null
    }

    Backend.route("feedCommentList") { request ->
        val feed = feedOf(request.me, request.int("feedId"))
        val list = comments.values.filter { it.feed == feed && it.visibleTo(request.me) }
        mapOf("content" to page(list, request.int("lastCommentId"), request.int("pageNo")) { it.id }.map { commentInfo(it) })
    }

    Backend.route("feedCommentCreate") { request ->
        val me = request.me
        val feed = feedOf(me, request.int("feedId"))
        val content = request.string("content").trim()
        if (content.isEmpty()) fail(Backend.BAD_REQUEST, "请输入内容")
        val replyTo = when (request.int("commentType")) {
            1 -> null
            2 -> request.intOrNull("replyCommentId")?.let { comments[it] }?.takeIf { it.feed == feed && it.visibleTo(me) }
                ?: fail(Backend.BAD_REQUEST, "评论不存在")
            else -> fail(Backend.BAD_REQUEST, "参数 commentType 无效")
        }
        val comment = Comment(State.nextId(), feed, me, content, replyTo)
        comments[comment.id] = comment
        commentInfo(comment)
    }

    Backend.route("feedCommentDelete") { request ->
        val comment = comments[request.int("commentId")]?.takeIf { it.visibleTo(request.me) } ?: fail(Backend.BAD_REQUEST, "评论不存在")
        if (comment.author != request.me) fail(Backend.BAD_REQUEST, "只能删除自己的评论")
        comments.remove(comment.id)
        null
    }

    Backend.route("report") { request ->
        val me = request.me
        val source = request.int("reportSource")
        val targetId = request.int("reportId")
        when (source) {
            1 -> feedOf(me, targetId)
            2 -> userOf(targetId)
            else -> fail(Backend.BAD_REQUEST, "参数 reportSource 无效")
        }
        val type = request.string("reportType")
        if (type !in REPORT_TYPES) fail(Backend.BAD_REQUEST, "请选择举报类型")
        val reason = request.string("reason").trim()
        if (reason.length !in 1..100) fail(Backend.BAD_REQUEST, "举报原因需1到100字")
        val pictures = request.stringOrNull("pictureUrlList").orEmpty().split(',').filter { it.isNotEmpty() }
        if (pictures.size > 4) fail(Backend.BAD_REQUEST, "最多4张图片")
        pictures.forEach { checkMedia(it) }
        reports += Report(me, source, targetId, type, reason, pictures)
        null
    }
}

/** How many feeds the user has, those under review included (their own count). */
internal fun feedCount(user: User): Int = feeds.values.count { it.author == user }

private fun Feed.visibleTo(viewer: User) = status == 1 || author == viewer

private fun Comment.visibleTo(viewer: User) = status == 1 || author == viewer

private fun feedOf(viewer: User, id: Int): Feed = feeds[id]?.takeIf { it.visibleTo(viewer) } ?: fail(Backend.BAD_REQUEST, "动态不存在")

/** A page of a newest-first list: the records older than [lastId] when non-zero, else page [pageNo] (from 1). */
private fun <T> page(list: List<T>, lastId: Int, pageNo: Int, id: (T) -> Int): List<T> =
    if (lastId != 0) list.filter { id(it) < lastId }.take(PAGE_SIZE)
    else list.drop((pageNo.coerceAtLeast(1) - 1) * PAGE_SIZE).take(PAGE_SIZE)

/** A stored upload's url. */
private fun isUpload(url: String): Boolean = url.startsWith(Backend.baseUrl + "files/") &&
    State.files.containsKey(url.removePrefix(Backend.baseUrl + "files/").substringBefore('/'))

/** Checks "url#w#h" names an upload (a failed upload arrives as "null#..."); returns it. */
private fun checkMedia(media: String): String {
    val parts = media.split('#')
    if (parts.size != 3 || !isUpload(parts[0]) || parts[1].toIntOrNull() == null || parts[2].toIntOrNull() == null) {
        fail(Backend.BAD_REQUEST, "媒体上传失败")
    }
    return media
}

private fun photo(media: String): Map<String, Any?> = media.split('#').let {
    mapOf("imgUrl" to it[0], "width" to it[1].toInt(), "height" to it[2].toInt())
}

private fun feedInfo(viewer: User, feed: Feed): Map<String, Any?> = mapOf(
    "dynamicId" to feed.id,
    "memberId" to feed.author.id,
    "nickName" to feed.author.nickName,
    "gender" to feed.author.gender,
    "profilePicture" to feed.author.profilePicture,
    "isPraise" to if (viewer.id in feed.likes) 1 else 0,
    "dynamicPraiseNum" to feed.likes.size,
    "dynamicCommentNum" to comments.values.count { it.feed == feed && it.visibleTo(viewer) },
    "dynamicContent" to feed.content,
    "createTime" to feed.time,
    "videoUrl" to feed.video?.substringBefore('#'),
    "videoCoverPicture" to feed.cover,
    // a video is its own first "picture": the cards size and play it from there
    "dynamicImgList" to (listOfNotNull(feed.video) + feed.pictures).map { photo(it) },
)

private fun commentInfo(comment: Comment): Map<String, Any?> = mapOf(
    "id" to comment.id,
    "dynamicId" to comment.feed.id,
    "createTime" to comment.time,
    "memberId" to comment.author.id,
    "commentContent" to comment.content,
    "commentMemberNickName" to comment.author.nickName,
    "commentMemberSex" to comment.author.gender,
    "profilePicture" to comment.author.profilePicture,
    "toMemberId" to comment.replyTo?.author?.id,
    "toCommentMemberNickName" to comment.replyTo?.author?.nickName,
)
