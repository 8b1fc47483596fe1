// Stand-in for the app's backend: its in-memory state (users, sessions, SMS log, stored files).
// Every request runs while holding the State lock.
package backend

import java.security.SecureRandom

class User(val id: Int, val phone: String) {
    /** The number shown to users as the account's ID. */
    val roomNo = 100000 + id
    val inviteCode = State.newInviteCode()
    var nickName: String = "用户" + phone.takeLast(4)
    var profilePicture: String? = null
    /** 1 male, 2 female, null until chosen. */
    var gender: Int? = null
    var inviterId: Int? = null
    /** Coins bought (spent on calls, messages and gifts). */
    var coins = 0
    /** Coins earned (withdrawable). */
    var earned = 0
    var token: String? = null
    var imToken: String? = null
    var writtenOff = false
    var lastKeepAlive = 0L
    var background = false
    /** Coins per message, per call minute; 0 = free. Set by the host (prices). */
    var textPrice = 0
    var voicePrice = 0
    var videoPrice = 0
    /** Profile; birthday is epoch-ms text. A new avatar waits in pendingPicture until reviewed. */
    var height: Int? = null
    var weight: Int? = null
    var birthday: String? = null
    var job: String? = null
    var memberDescribe: String? = null
    var homeTown: String? = null
    var moodState: String? = null
    var monthSalary: String? = null
    var hasCar: String? = null
    var hasHouse: String? = null
    var pendingPicture: String? = null
    val createdAt = System.currentTimeMillis()
}

/** One change of a user's coins (earned = false) or earnings (earned = true), in time order. */
class LedgerEntry(val id: Int, val userId: Int, val earned: Boolean, val amount: Int, val type: String, val otherId: Int?) {
    val time = System.currentTimeMillis()
}

/** A host's greeting template; media as "url#w#h" (picture, video) or "url#sec" (voice). */
class Greeting(val id: Int, val ownerId: Int, val text: String, val voice: String?, val picture: String?, val video: String?) {
    /** 0 under review, 1 passed. */
    var status = 0
    var isDefault = false
}

class StoredFile(val contentType: String, val bytes: ByteArray)

object State {
    val random = SecureRandom()
    val users = LinkedHashMap<Int, User>()
    /** session token -> user id; a replaced token is removed, so it answers 4000. */
    val tokens = HashMap<String, Int>()
    /** phone -> (code, expiry millis) of the code waiting to be used. */
    val smsCodes = HashMap<String, Pair<String, Long>>()
    /** Every SMS sent: (phone, code). */
    val smsLog = ArrayList<Pair<String, String>>()
    /** file id -> file; served at files/<id>/<name>. */
    val files = HashMap<String, StoredFile>()
    /** Every credit and debit (types: topup, chat, greeting, voice, video, gift, invite, withdraw). */
    val ledger = ArrayList<LedgerEntry>()
    val greetings = LinkedHashMap<Int, Greeting>()
    /** (from, to): the greetings sent. */
    val greeted = LinkedHashSet<Pair<Int, Int>>()
    /** (follower, followed), in follow order. */
    val follows = LinkedHashSet<Pair<Int, Int>>()
    /** A user's album pictures and videos, in her order. */
    val pictures = ArrayList<Media>()
    val videos = ArrayList<Media>()
    private var nextUserId = 10000
    private var nextId = 1

    /** A new id for a record of any kind. */
    fun nextId(): Int = nextId++

    /** Adds [amount] (negative to take) to a user's coins or earnings and records it. */
    fun record(user: User, earned: Boolean, amount: Int, type: String, other: User? = null) {
        if (earned) user.earned += amount else user.coins += amount
        ledger += LedgerEntry(nextId(), user.id, earned, amount, type, other?.id)
    }

    /** [payer] pays [amount] coins to [payee]'s earnings; refused when the coins are too few. */
    fun pay(payer: User, payee: User, amount: Int, type: String) {
        if (amount <= 0) return
        if (payer.coins < amount) fail(Backend.NO_COINS, "金币不足，请先充值")
        record(payer, false, -amount, type, payee)
        record(payee, true, amount, type, payer)
    }

    /** The customer-service account named by the app config (CUSTOMER_MEMBER_ID). */
    val customerService: User = newUser("").apply { nickName = "客服"; gender = 2 }

    fun newUser(phone: String): User = User(nextUserId++, phone).also { users[it.id] = it }

    fun newToken(): String = hex(16)

    fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun newInviteCode(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val code = (1..6).map { letters[random.nextInt(letters.length)] }.joinToString("")
            if (users.values.none { it.inviteCode == code }) return code
        }
    }
}
