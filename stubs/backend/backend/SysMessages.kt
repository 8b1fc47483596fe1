// Stand-in for the app's backend: system notices to a user, the latest one with its read flag on
// the chat tab, the list marking them read.
package backend

class SysMessage(val id: Int, val userId: Int, val msgTitle: String, val msgContent: String) {
    val releaseTime = System.currentTimeMillis()
    var isRead = 0
}

internal val sysMessages = ArrayList<SysMessage>()

/** Test-only: the operators send a notice to a user. */
fun Backend.postNotice(userId: Int, title: String, content: String) = synchronized(State) {
    sysMessages += SysMessage(State.nextId(), userOf(userId).id, title, content)
}

internal fun registerSysMessageRoutes() {
    Backend.route("homeLastSysMessage") { request ->
        sysMessages.lastOrNull { it.userId == request.me.id }?.let {
            mapOf("isRead" to it.isRead, "msgContent" to it.msgContent, "msgTitle" to it.msgTitle, "releaseTime" to it.releaseTime)
        }
    }

    Backend.route("sysMessageList") { request ->
        val pageNo = request.int("pageNo")
        val page = sysMessages.filter { it.userId == request.me.id }.reversed().drop((pageNo - 1).coerceAtLeast(0) * 20).take(20)
        page.forEach { it.isRead = 1 }
        mapOf("content" to page.map {
            mapOf("id" to it.id, "msgTitle" to it.msgTitle, "msgContent" to it.msgContent, "releaseTime" to it.releaseTime)
        })
    }
}
