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
    private var nextUserId = 10000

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
