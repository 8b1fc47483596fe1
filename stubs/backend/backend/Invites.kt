// Stand-in for the app's backend: invite codes and their QR codes, the inviter's reward (10% of an
// invitee's top-up, claimed by hand), the lists of invitees, the day's report sent by SMS, binding an inviter.
package backend

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import javax.imageio.ImageIO

/** The inviter's share of one top-up of an invitee, waiting to be claimed. */
private class InviteReward(val id: Int, val inviterId: Int, val invitee: User, val coins: Int, val amount: Int) {
    val time = System.currentTimeMillis()
    var claimed = false
}

private val rewards = ArrayList<InviteReward>()

/** user id -> url of the QR code of their share link. */
private val qrCodes = HashMap<Int, String>()

/** A top-up of [user]: their inviter gets 10% of it, unclaimed. */
internal fun onTopUp(user: User, coins: Int) {
    val inviter = user.inviterId?.let { State.users[it] } ?: return
    if (coins / 10 > 0) rewards += InviteReward(State.nextId(), inviter.id, user, coins, coins / 10)
}

internal fun dayOf(time: Long): LocalDate = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate()

/** What [user] earned (of [type], or of every type) on [day], or in all. */
internal fun earnings(user: User, day: LocalDate? = null, type: String? = null): Int = State.ledger
    .filter { it.userId == user.id && it.earned && it.amount > 0 && (type == null || it.type == type) }
    .filter { day == null || dayOf(it.time) == day }
    .sumOf { it.amount }

internal fun invitees(user: User): List<User> = State.users.values.filter { it.inviterId == user.id && !it.writtenOff }

internal fun store(bytes: ByteArray, contentType: String, name: String): String {
    val id = State.hex(8)
    State.files[id] = StoredFile(contentType, bytes)
    return "${Backend.baseUrl}files/$id/$name"
}

private fun shareLink(user: User) = "${Backend.baseUrl}h5/invite?code=${user.inviteCode}"

private fun qrCode(user: User): String = qrCodes.getOrPut(user.id) {
    val matrix = QRCodeWriter().encode(shareLink(user), BarcodeFormat.QR_CODE, 280, 280)
    val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
    store(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray(), "image/png", "qr.png")
}

/** An invited host's earnings by type (SelfInviteUserOutCoinInfo), on [day] or in all. */
private fun hostIncome(host: User, day: LocalDate? = null): Map<String, Any?> {
    val (video, voice, chat, gift) = listOf("video", "voice", "chat", "gift").map { earnings(host, day, it) }
    return mapOf(
        "memberId" to host.id,
        "roomNo" to host.roomNo,
        "nickName" to host.nickName,
        "profilePicture" to host.profilePicture,
        "totalIncome" to (video + voice + chat + gift).toString(),
        "videoIncome" to video.toString(),
        "voiceIncome" to voice.toString(),
        "chatIncome" to chat.toString(),
        "giftIncome" to gift.toString(),
    )
}

private fun inviterOf(code: String): User =
    State.users.values.firstOrNull { it.inviteCode.equals(code.trim(), ignoreCase = true) && !it.writtenOff }
        ?: fail(Backend.BAD_REQUEST, "邀请码不存在")

internal fun registerInviteRoutes() {
    Backend.route("myInviteCode") { request ->
        val me = request.me
        mapOf("invitationCode" to me.inviteCode, "shareLinkUrl" to shareLink(me), "qrCodeUrl" to qrCode(me))
    }

    Backend.route("myInviteSummaryInfo") { request ->
        val mine = rewards.filter { it.inviterId == request.me.id }
        val unclaimed = mine.filter { !it.claimed }.sumOf { it.amount }
        mapOf(
            "invitationUserCount" to invitees(request.me).size.toString(),
            "totalProfit" to mine.filter { it.claimed }.sumOf { it.amount }.toString(),
            "todayProfit" to unclaimed.toString(),
            "invitationCode" to request.me.inviteCode,
            "receiveStatus" to if (unclaimed > 0) 0 else 1,
        )
    }

    // to a man's coins, to a host's earnings
    Backend.route("takeMyInviteInCoin") { request ->
        val me = request.me
        val unclaimed = rewards.filter { it.inviterId == me.id && !it.claimed }
        if (unclaimed.isEmpty()) fail(Backend.BAD_REQUEST, "没有待领取的奖励")
        unclaimed.forEach {
            it.claimed = true
            State.record(me, me.gender == 2, it.amount, "invite", it.invitee)
        }
        null
    }

    Backend.route("myInviteUsers") { request ->
        invitees(request.me).map {
            mapOf(
                "memberId" to it.id,
                "roomNo" to it.roomNo,
                "nickName" to it.nickName,
                "profilePicture" to it.profilePicture,
                "totalCharm" to it.earned.toString(),
            )
        }
    }

    // newest first, 20 a page, the page after record lastId (0: the first page)
    Backend.route("myInviteUsersInCoinList") { request ->
        val lastId = request.int("lastId")
        rewards.filter { it.inviterId == request.me.id && (lastId == 0 || it.id < lastId) }.reversed().take(20).map {
            mapOf(
                "recordId" to it.id,
                "memberId" to it.invitee.id,
                "roomNo" to it.invitee.roomNo,
                "nickName" to it.invitee.nickName,
                "profilePicture" to it.invitee.profilePicture,
                "detailedTitle" to "${it.invitee.nickName} 充值${it.coins}金币",
                "detailedDesc" to "+${it.amount}",
                "detailedTime" to it.time,
                "receiveStatus" to if (it.claimed) 1 else 0,
            )
        }
    }

    Backend.route("myInviteUsersOutCoinList") { request ->
        val page = request.int("page")
        val size = request.int("pageSize")
        invitees(request.me).filter { it.gender == 2 }.drop((page - 1).coerceAtLeast(0) * size).take(size).map { hostIncome(it) }
    }

    // the day's earnings of the invited hosts as CSV in the file store; its link goes to the phone by SMS
    Backend.route("myInviteUsersExcel") { request ->
        if (request.me.gender != 2) fail(Backend.BAD_REQUEST, "仅主播可导出")
        val day = runCatching { LocalDate.parse(request.string("date").trim()) }.getOrNull()
            ?: fail(Backend.BAD_REQUEST, "日期格式应为 yyyy-MM-dd")
        val phone = request.string("phone").trim()
        if (!Regex("1\\d{10}").matches(phone)) fail(Backend.BAD_REQUEST, "手机号格式不正确")
        val rows = invitees(request.me).filter { it.gender == 2 }.map { hostIncome(it, day) }
        val columns = listOf("roomNo", "nickName", "totalIncome", "videoIncome", "voiceIncome", "chatIncome", "giftIncome")
        val csv = (listOf(columns) + rows.map { row -> columns.map { row[it] } }).joinToString("\n") { it.joinToString(",") }
        val link = store(csv.toByteArray(), "text/csv; charset=utf-8", "invite-$day.csv")
        State.smsLog += phone to link
        println("[backend sms] $phone: $link")
        rows
    }

    Backend.route("takeInviteCodeInfo") { request ->
        val inviter = inviterOf(request.string("inviteCode"))
        mapOf("nickName" to inviter.nickName, "roomNo" to inviter.roomNo)
    }

    Backend.route("bindInviteCode") { request ->
        val me = request.me
        val inviter = inviterOf(request.string("inviteCode"))
        when {
            inviter.id == me.id -> fail(Backend.BAD_REQUEST, "不能绑定自己的邀请码")
            me.inviterId != null -> fail(Backend.BAD_REQUEST, "已绑定邀请人")
            inviter.inviterId == me.id -> fail(Backend.BAD_REQUEST, "不能绑定自己邀请的用户")
        }
        me.inviterId = inviter.id
        null
    }
}
