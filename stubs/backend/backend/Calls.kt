// Stand-in for the app's backend: voice and video calls. A call goes 1 (invited) -> 2 (accepted)
// -> 3 (connected) -> 0 (ended, with a closeReason); each side sees it with the other side as
// memberId. The male side pays each started minute at the female side's price. Time runs on a
// clock tests can move (moveCallClock). Each change is pushed to the other side as a peerMessage
// command; the end is posted to both as an app:vvcall message and kept in the call history.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject

private const val BUSY = 13001
private const val NO_INVITE = 13002
private const val RING_TIME = 60_000L
private const val MINUTE = 60_000L

class Call(val id: Int, val caller: User, val callee: User, val callType: Int, val hideCamera: Int, val source: Int) {
    /** 1 invited, 2 accepted, 3 connected, 0 ended. */
    var status = 1
    val inviteTime = Calls.now()
    var startTime: Long? = null
    var paidMinutes = 0
    var closeReason = 0
    var duration = 0
    val record = CallRecord(id, caller.id, callee.id, callType)

    /** She earns, he pays; between two of a kind the receiver earns. */
    val payee get() = if (caller.gender == 2 && callee.gender != 2) caller else callee
    val payer get() = if (payee == caller) callee else caller
    val price get() = if (callType == 1) payee.voicePrice else payee.videoPrice

    fun other(user: User) = if (user == caller) callee else caller
}

object Calls {
    /** How far tests moved the clock. */
    var offset = 0L
    /** What the config DISABLE_ASSERT_FACE_COUNT says. */
    var disableAssertFaceCount = false
    val calls = ArrayList<Call>()
    /** The serverTime of the last push; each push's is later, so the app takes them in order. */
    var pushTime = 0L

    fun now() = System.currentTimeMillis() + offset

    fun of(user: User) = calls.lastOrNull { it.status != 0 && (it.caller == user || it.callee == user) }
}

/** Test-only: moves the calls' clock forward, ending calls that ring too long or can't be paid. */
fun Backend.moveCallClock(millis: Long) = synchronized(State) {
    Calls.offset += millis
    tickCalls()
}

/** The call as [viewer] sees it (StreamStatus). */
private fun Call.statusFor(viewer: User): Map<String, Any?> = mapOf(
    "callStatus" to status,
    "callId" to id,
    "callType" to callType,
    "callSource" to source,
    "memberId" to other(viewer).id,
    "roomNo" to callee.roomNo,
    "hideCamera" to hideCamera,
    "deductionMemberId" to payer.id,
    "callStartTime" to startTime,
    "callTime" to startTime?.let { Calls.now() - it },
    "chatRoomList" to listOf("call$id"),
)

private val gson = Gson()

/** Tells [to] the call's status, as they see it. */
private fun push(call: Call, to: User) {
    Calls.pushTime = maxOf(System.currentTimeMillis(), Calls.pushTime + 1)
    val data = mapOf("callInfo" to call.statusFor(to), "serverTime" to Calls.pushTime)
    relayCommand(null, to, gson.toJson(mapOf("method" to "peerMessage", "data" to data)))
}

/** Test-only: a moderator ends [userId]'s call for a violation. */
fun Backend.closeCallForViolation(userId: Int) = synchronized(State) {
    tickCalls()
    Calls.of(userOf(userId))?.let { endCall(it, 7, null, true) }
}

/** The call info of a heartbeat: in mode 0 only whether a call is on, in mode 1 the call itself. */
internal fun callHeart(user: User, mode: Int?): Map<String, Any?> {
    tickCalls()
    val call = Calls.of(user)
    return if (mode == 1) mapOf("callHeartInfo" to call?.statusFor(user)) else mapOf("isCalling" to if (call != null) 1 else 0)
}

/** Rings that went unanswered end; connected calls charge each started minute. */
private fun tickCalls() {
    for (call in Calls.calls.filter { it.status != 0 }) {
        if (call.status < 3 && Calls.now() - call.inviteTime >= RING_TIME) {
            endCall(call, 3, null)
        } else if (call.status == 3) {
            charge(call)
        }
    }
}

private fun charge(call: Call) {
    val due = (Calls.now() - call.startTime!!) / MINUTE + 1
    while (call.paidMinutes < due) {
        if (call.payer.coins < call.price) {
            endCall(call, 5, null)
            return
        }
        State.pay(call.payer, call.payee, call.price, if (call.callType == 1) "voice" else "video")
        call.paidMinutes++
    }
}

/** Ends the call; [by] is the side whose request ended it, the other side is told. The record goes
 * first: the app shows a violation tip only while it still has the call. */
private fun endCall(call: Call, reason: Int, by: User?, violation: Boolean = false) {
    call.startTime?.let { call.duration = ((Calls.now() - it) / 1000).toInt() }
    call.status = 0
    post(call, reason, violation)
    listOf(call.caller, call.callee).filter { it != by }.forEach { push(call, it) }
}

/** The call's end, to both sides' chat and to the call history. */
private fun post(call: Call, reason: Int, violation: Boolean = false) {
    call.closeReason = reason
    call.record.callTime = call.duration * 1000L
    call.record.callStatus = reason
    relayMessage(call.caller, call.callee, "app:vvcall", mapOf(
        "callId" to call.id, "callType" to call.callType, "duration" to call.duration, "memberId" to call.caller.id,
        "toMemberId" to call.callee.id, "closeReason" to reason, "violationClose" to if (violation) 1 else 0,
    ))
}

private fun Request.myCall(status: Int, caller: Boolean): Call {
    tickCalls()
    val call = Calls.of(me)
    if (call == null || call.status != status || (call.caller == me) != caller) fail(NO_INVITE, "通话已结束")
    return call
}

internal fun registerCallRoutes() {
    Backend.route("streamSenderInvite") { request ->
        tickCalls()
        val me = request.me
        val target = userOf(request.int("userId"))
        if (target == me) fail(Backend.BAD_REQUEST, "不能呼叫自己")
        val call = Call(State.nextId(), me, target, request.int("callType"), request.intOrNull("hideCamera") ?: 0, request.intOrNull("source") ?: 0)
        val busy = Calls.of(me) != null || Calls.of(target) != null
        if (!busy && call.payer.coins < call.price) fail(Backend.NO_COINS, "金币不足，请先充值")
        Calls.calls += call
        callRecords += call.record
        if (busy) {
            call.status = 0
            post(call, 4)
            fail(BUSY, "对方正在通话中")
        }
        push(call, target)
        call.statusFor(me)
    }

    Backend.route("streamSenderCancelInvite") { request -> endCall(request.myCall(1, true), 1, request.me) }

    Backend.route("streamReceiverRefuseInvite") { request -> endCall(request.myCall(1, false), 2, request.me) }

    Backend.route("streamReceiverAcceptInvite") { request ->
        val call = request.myCall(1, false)
        call.status = 2
        push(call, call.caller)
        call.statusFor(request.me)
    }

    Backend.route("streamSenderStart") { request ->
        val call = request.myCall(2, true)
        call.status = 3
        call.startTime = Calls.now()
        push(call, call.callee)
        charge(call)
        call.statusFor(request.me)
    }

    Backend.route("streamClose") { request ->
        tickCalls()
        val me = request.me
        Calls.of(me)?.let { call -> endCall(call, if (call.status == 3) 7 else if (call.caller == me) 1 else 2, me) }
        null
    }

    Backend.route("sendCmdMessage") { request ->
        val me = request.me
        val call = Calls.of(me)
        if (call == null || call.other(me).id != request.int("otherId")) fail(Backend.BAD_REQUEST, "对方不在通话中")
        relayCommand(me, call.other(me), gson.fromJson(request.string("content"), JsonObject::class.java)["content"].asString)
        null
    }
}
