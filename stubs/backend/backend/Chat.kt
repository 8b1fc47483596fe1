// Stand-in for the app's backend: private chat relayed through the IM service (messages,
// greetings, commands), signed for the app's checkMsg, and the lists built on it (close friends,
// unanswered senders, call history).
package backend

import com.google.gson.Gson
import io.rong.imlib.RongServer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The key checkMsg of the native stand-in (stubs/native/art.c) checks signatures with. */
private const val SIGNAL_CHECK_KEY = "standin-signal-check-key"
private const val PAGE_SIZE = 20
private const val BOY_GREETING = "你好，很高兴认识你～"

/** One call, as userCallHistory lists it; the calls area appends them to [callRecords]. */
class CallRecord(val id: Int, val callerId: Int, val calleeId: Int, val callType: Int) {
    val inviteTime = System.currentTimeMillis()
    /** Milliseconds connected, as the app formats call times. */
    var callTime = 0L
    var callStatus = 0
}

internal val callRecords = ArrayList<CallRecord>()

/** (from, to): someone wrote to someone (a message or a greeting), in time order. */
internal val wrote = LinkedHashSet<Pair<Int, Int>>()

private val gson = Gson()

internal fun registerChatRoutes() {
    Backend.route("chatSendMessage") { request ->
        val me = request.me
        val to = userOf(request.int("userId"))
        val content = request.string("content")
        val parts = content.split('#')
        val (objectName, fields) = when (request.int("type")) {
            0 -> "RC:TxtMsg" to mapOf("content" to content)
            1 -> "app:img" to mapOf("url" to parts[0], "width" to parts.getOrNull(1)?.toIntOrNull(), "height" to parts.getOrNull(2)?.toIntOrNull())
            2 -> "RC:HQVCMsg" to mapOf("remoteUrl" to parts[0], "duration" to parts.getOrNull(1)?.toIntOrNull())
            3 -> "app:video" to mapOf("url" to parts[0], "width" to parts.getOrNull(1)?.toIntOrNull(), "height" to parts.getOrNull(2)?.toIntOrNull())
            else -> fail(Backend.BAD_REQUEST, "参数 type 无效")
        }
        State.pay(me, to, to.textPrice, "chat")
        wrote += me.id to to.id
        relayMessage(me, to, objectName, fields, request.int("messageId"))
        null
    }

    Backend.route("sayHelloByBoy") { request ->
        val me = request.me
        val to = userOf(request.int("userId"))
        State.pay(me, to, to.textPrice, "greeting")
        relayMessage(me, to, "RC:TxtMsg", mapOf("content" to BOY_GREETING))
        greeted(me, to)
    }

    Backend.route("sayHelloByGirl") { request ->
        val me = request.me
        val to = userOf(request.int("userId"))
        val helloId = request.intOrNull("helloId")
        val greeting = State.greetings.values.firstOrNull {
            it.ownerId == me.id && it.status == 1 && if (helloId != null) it.id == helloId else it.isDefault
        } ?: fail(Backend.BAD_REQUEST, "请先设置审核通过的招呼语")
        State.pay(me, to, to.textPrice, "greeting")
        // a template is sent as the messages of its parts
        if (greeting.text.isNotEmpty()) relayMessage(me, to, "RC:TxtMsg", mapOf("content" to greeting.text))
        greeting.voice?.takeIf { it.isNotEmpty() }?.split('#')?.let {
            relayMessage(me, to, "RC:HQVCMsg", mapOf("remoteUrl" to it[0], "duration" to it.getOrNull(1)?.toIntOrNull()))
        }
        greeting.picture?.takeIf { it.isNotEmpty() }?.split('#')?.let {
            relayMessage(me, to, "app:img", mapOf("url" to it[0], "width" to it.getOrNull(1)?.toIntOrNull(), "height" to it.getOrNull(2)?.toIntOrNull()))
        }
        greeting.video?.takeIf { it.isNotEmpty() }?.split('#')?.let {
            relayMessage(me, to, "app:video", mapOf("url" to it[0], "width" to it.getOrNull(1)?.toIntOrNull(), "height" to it.getOrNull(2)?.toIntOrNull()))
        }
        greeted(me, to)
    }

    Backend.route("userBestFriendList") { request ->
        val me = request.me
        wrote.filter { it.first == me.id && (it.second to me.id) in wrote }
            .mapNotNull { State.users[it.second] }
            .map { it to intimacy(me, it) }
            .sortedByDescending { it.second }
            .page(request.int("pageNo"))
            .map { (user, score) ->
                mapOf(
                    "memberId" to user.id,
                    "nickName" to user.nickName,
                    "profilePicture" to user.profilePicture,
                    "intimacyScore" to score,
                    "onlineStatus" to userInfo(me, user)["onlineStatus"],
                    "lastOnlineTime" to user.lastKeepAlive,
                )
            }
    }

    Backend.route("userNoReplyYetUserList") { request ->
        val me = request.me
        wrote.reversed().filter { it.second == me.id && (me.id to it.first) !in wrote }
            .mapNotNull { State.users[it.first] }
            .page(request.int("pageNo"))
            .map { simpleUserInfo(it) }
    }

    Backend.route("userCallHistory") { request ->
        val me = request.me
        callRecords.filter { it.callerId == me.id || it.calleeId == me.id }.reversed()
            .page(request.int("pageNo"))
            .map { call ->
                val other = State.users.getValue(if (call.callerId == me.id) call.calleeId else call.callerId)
                mapOf(
                    "callId" to call.id,
                    "callType" to call.callType,
                    "inviteTime" to call.inviteTime,
                    "callTime" to call.callTime,
                    "callStatus" to call.callStatus,
                    "profilePicture" to other.profilePicture,
                    "memberId" to other.id,
                    "nickName" to other.nickName,
                )
            }
    }
}

private fun greeted(me: User, to: User): Map<String, Any?> {
    State.greeted += me.id to to.id
    wrote += me.id to to.id
    return mapOf("description" to "打招呼消息已发出")
}

/** Coins spent between the two users, either way. */
private fun intimacy(a: User, b: User): Float = State.ledger
    .filter { !it.earned && it.amount < 0 && (it.userId == a.id && it.otherId == b.id || it.userId == b.id && it.otherId == a.id) }
    .sumOf { -it.amount }.toFloat()

private fun <T> List<T>.page(pageNo: Int): List<T> = drop((pageNo - 1).coerceAtLeast(0) * PAGE_SIZE).take(PAGE_SIZE)

/** lowercase hex HMAC-SHA256 of noticeStr + "\n" + senderId + "\n" + receiverId, as checkMsg checks. */
private fun sign(noticeStr: String, senderId: String, receiverId: String): String =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(SIGNAL_CHECK_KEY.toByteArray(), "HmacSHA256")) }
        .doFinal("$noticeStr\n$senderId\n$receiverId".toByteArray()).joinToString("") { "%02x".format(it) }

private fun signature(senderId: String, receiverId: String, localMsgId: Int?): Map<String, Any?> {
    val noticeStr = State.hex(8)
    return mapOf("noticeStr" to noticeStr, "sign" to sign(noticeStr, senderId, receiverId), "localMsgId" to localMsgId)
}

/**
 * A signed message of [objectName] from [from] to [to]'s IM, echoed to [from]'s IM; the echo of a
 * message sent with [localMsgId] replaces the sender's local copy. The built-in types (RC:...)
 * carry the signature as JSON in extra, the app's own types in their fields.
 */
internal fun relayMessage(from: User, to: User, objectName: String, content: Map<String, Any?>, localMsgId: Int? = null) {
    val signature = signature(from.id.toString(), to.id.toString(), localMsgId)
    val fields = if (objectName.startsWith("RC:")) content + ("extra" to gson.toJson(signature)) else content + signature
    RongServer.publishPrivate(from.id.toString(), to.id.toString(), objectName, gson.toJson(fields), true)
}

/** A signed command (CommandMessage, data = [data] with the signature added) to [to]'s IM; from the system when [from] is null. */
internal fun relayCommand(from: User?, to: User, data: String) {
    val senderId = from?.id?.toString() ?: "0"
    val json = gson.fromJson(data, com.google.gson.JsonObject::class.java)
    signature(senderId, to.id.toString(), null).forEach { (key, value) -> if (value != null) json.addProperty(key, value.toString()) }
    val name = json.get("method")?.takeIf { it.isJsonPrimitive }?.asString ?: "command"
    RongServer.publishPrivate(senderId, to.id.toString(), "RC:CmdMsg", gson.toJson(mapOf("name" to name, "data" to json.toString())), false)
}
