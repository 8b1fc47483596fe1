// Stand-in for the app's backend: other users' profiles as the app's UserInfo and SimpleUserInfo read them.
package backend

internal fun registerUserRoutes() {
    Backend.route("userInfo") { request -> userInfo(request.me, userOf(request.int("userId"))) }

    Backend.route("simpleUserInfo") { request -> simpleUserInfo(userOf(request.int("userId"))) }
}

/** The user with this id, or a business error. */
internal fun userOf(id: Int): User = State.users[id]?.takeIf { !it.writtenOff } ?: fail(Backend.BAD_REQUEST, "用户不存在")

/** A user as [viewer] sees them (UserInfo). */
internal fun userInfo(viewer: User, user: User): MutableMap<String, Any?> = mutableMapOf(
    "id" to user.id,
    "memberId" to user.id,
    "roomNo" to user.roomNo,
    "nickName" to user.nickName,
    "profilePicture" to user.profilePicture,
    "gender" to user.gender,
    "onlineStatus" to if (System.currentTimeMillis() - user.lastKeepAlive < 60_000) 1 else 0,
    "lastOnlineTime" to user.lastKeepAlive,
)

internal fun simpleUserInfo(user: User): Map<String, Any?> = mapOf(
    "memberId" to user.id,
    "nickName" to user.nickName,
    "profilePicture" to user.profilePicture,
    "gender" to user.gender,
)
