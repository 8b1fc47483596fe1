// Stand-in for the app's backend: other users' profiles as the app's UserInfo and SimpleUserInfo read them,
// search, follows and editing one's own profile.
package backend

import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId

private const val PAGE_SIZE = 20

internal fun registerUserRoutes() {
    Backend.route("userInfo") { request -> userInfo(request.me, userOf(request.int("userId"))) }

    Backend.route("simpleUserInfo") { request -> simpleUserInfo(userOf(request.int("userId"))) }

    Backend.route("searchUser") { request ->
        val word = request.string("keyword").trim()
        if (word.isEmpty()) fail(Backend.BAD_REQUEST, "请输入搜索内容")
        val found = State.users.values.filter { !it.writtenOff && (it.roomNo.toString() == word || it.nickName.contains(word)) }
        mapOf("content" to page(found, request.int("page"), request.int("size")).map { userInfo(request.me, it) })
    }

    Backend.route("followUser") { request ->
        val user = userOf(request.int("userId"))
        if (user.id == request.me.id) fail(Backend.BAD_REQUEST, "不能关注自己")
        State.follows += request.me.id to user.id
        null
    }

    Backend.route("unfollowUser") { request ->
        State.follows -= request.me.id to userOf(request.int("userId")).id
        null
    }

    Backend.route("userFollowingList") { request -> followList(request, true) }

    Backend.route("userFollowerList") { request -> followList(request, false) }

    Backend.route("selfUserInfoUpdate") { request ->
        val user = request.me
        val nickName = request.stringOrNull("nickName")
        val height = request.intOrNull("height")
        val weight = request.intOrNull("weight")
        if (nickName != null && nickName.isBlank()) fail(Backend.BAD_REQUEST, "昵称不能为空")
        if (height != null && height <= 0) fail(Backend.BAD_REQUEST, "身高需要输入正整数")
        if (weight != null && weight <= 0) fail(Backend.BAD_REQUEST, "体重需要输入正整数")
        request.stringOrNull("profilePicture")?.let { user.pendingPicture = it }
        nickName?.let { user.nickName = it }
        height?.let { user.height = it }
        weight?.let { user.weight = it }
        request.stringOrNull("birthday")?.let { user.birthday = it }
        request.stringOrNull("job")?.let { user.job = it }
        request.stringOrNull("memberDescribe")?.let { user.memberDescribe = it }
        request.stringOrNull("homeTown")?.let { user.homeTown = it }
        request.stringOrNull("moodState")?.let { user.moodState = it }
        request.stringOrNull("monthSalary")?.let { user.monthSalary = it }
        request.stringOrNull("hasCar")?.let { user.hasCar = it }
        request.stringOrNull("hasHouse")?.let { user.hasHouse = it }
        null
    }

    // the moderators pass the avatars waiting for review
    Backend.reviewers += {
        State.users.values.forEach { user ->
            user.pendingPicture?.let { user.profilePicture = it }
            user.pendingPicture = null
        }
    }
}

/** One page (from 1) of a list. */
internal fun <T> page(list: List<T>, page: Int, size: Int): List<T> = list.drop((page - 1).coerceAtLeast(0) * size).take(size)

/** Whom the user with this roomNo follows (following) or who follows them, latest first. */
private fun followList(request: Request, following: Boolean): Map<String, Any?> {
    val roomNo = request.int("roomNo")
    val user = State.users.values.firstOrNull { it.roomNo == roomNo && !it.writtenOff } ?: fail(Backend.BAD_REQUEST, "用户不存在")
    val ids = State.follows.reversed().mapNotNull { (from, to) ->
        if (following) to.takeIf { from == user.id } else from.takeIf { to == user.id }
    }
    val users = ids.mapNotNull { State.users[it] }.filter { !it.writtenOff }
    return mapOf("content" to page(users, request.int("page"), PAGE_SIZE).map { userInfo(request.me, it) })
}

/** Whole years since an epoch-ms birthday, or null. */
internal fun ageOf(birthday: String?): Int? = birthday?.toLongOrNull()?.let {
    Period.between(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now()).years
}

internal fun followNum(user: User) = State.follows.count { it.first == user.id && State.users[it.second]?.writtenOff == false }

internal fun fanNum(user: User) = State.follows.count { it.second == user.id && State.users[it.first]?.writtenOff == false }

/** The user with this id, or a business error. */
internal fun userOf(id: Int): User = State.users[id]?.takeIf { !it.writtenOff } ?: fail(Backend.BAD_REQUEST, "用户不存在")

/** A user as [viewer] sees them (UserInfo). */
internal fun userInfo(viewer: User, user: User): MutableMap<String, Any?> = mutableMapOf<String, Any?>(
    "id" to user.id,
    "memberId" to user.id,
    "roomNo" to user.roomNo,
    "nickName" to user.nickName,
    "profilePicture" to user.profilePicture,
    "gender" to user.gender,
    "onlineStatus" to if (System.currentTimeMillis() - user.lastKeepAlive < 60_000) 1 else 0,
    "lastOnlineTime" to user.lastKeepAlive,
    "isFollowMember" to if (viewer.id to user.id in State.follows) 1 else 0,
    "followNum" to followNum(user),
    "fanNum" to fanNum(user),
).apply { putAll(profileOf(user)) }

/** The profile fields UserInfo and AccountInfo share. */
internal fun profileOf(user: User): Map<String, Any?> = mapOf(
    "age" to ageOf(user.birthday),
    "height" to user.height,
    "weight" to user.weight,
    "birthday" to user.birthday,
    "job" to user.job,
    "memberDescribe" to user.memberDescribe,
    "homeTown" to user.homeTown,
    "moodState" to user.moodState,
    "monthSalary" to user.monthSalary,
    "hasCar" to user.hasCar,
    "hasHouse" to user.hasHouse,
)

internal fun simpleUserInfo(user: User): Map<String, Any?> = mapOf(
    "memberId" to user.id,
    "nickName" to user.nickName,
    "profilePicture" to user.profilePicture,
    "gender" to user.gender,
)
