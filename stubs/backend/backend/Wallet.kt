// Stand-in for the app's backend: the wallet. Top-up products and orders (WeChat Pay / Alipay; an
// order stays unpaid: only a test's own Backend.payOrder pays it), the coin ledger pages, real-name,
// face, bank card and Alipay binding, withdrawal, and the hosts' prices.
package backend

import java.net.URLEncoder
import java.security.MessageDigest

/** A top-up product: money in yuan buys coins, plus giftAmount coins free. */
internal class Product(val chargeId: String, val productId: String, val money: String, val buyAmount: Int, val giftAmount: Int)

internal class Order(val orderNo: String, val userId: Int, val product: Product) {
    var paid = false
}

/** What a user has proved of themself and where their withdrawals go. */
internal class Auth {
    var realName: String? = null
    var idCard: String? = null
    /** 2 bound. */
    var realNameStatus = 0
    /** 2 under review, 1 passed. */
    var realPersonStatus = 0
    var realPersonImg: String? = null
    var bankCard: String? = null
    var bankName: String? = null
    var zfbAccount: String? = null
}

internal val products = listOf(
    Product("c1", "p1", "6", 60, 0),
    Product("c2", "p2", "30", 300, 30),
    Product("c3", "p3", "98", 980, 120),
)

internal val orders = LinkedHashMap<String, Order>()
internal val auths = HashMap<Int, Auth>()

internal fun authOf(user: User): Auth = auths.getOrPut(user.id) { Auth() }

/** The merchant key the pay fields are signed with. */
private val merchantKey = State.hex(16)

private const val PAGE_SIZE = 20

/** Card number prefix -> bank. */
private val banks = mapOf(
    "622202" to "中国工商银行", "622848" to "中国农业银行", "621700" to "中国建设银行",
    "621661" to "中国银行", "622588" to "招商银行", "622262" to "交通银行",
)

/** Coins per message, per call minute, that hosts may ask, by host level. */
private val textPrices = mapOf(1 to listOf(0, 1, 2, 3), 2 to listOf(0, 1, 2, 3, 5, 8))
private val voicePrices = mapOf(1 to listOf(10, 20, 30), 2 to listOf(10, 20, 30, 50))
private val videoPrices = mapOf(1 to listOf(20, 40, 60), 2 to listOf(20, 40, 60, 100))

private val ledgerLabels = mapOf(
    "topup" to "充值", "chat" to "私信", "greeting" to "打招呼", "voice" to "语音通话", "video" to "视频通话",
    "gift" to "礼物", "invite" to "邀请奖励", "withdraw" to "提现",
)

internal fun registerWalletRoutes() {
    Backend.route("pipelineList") {
        mapOf("weixinPayType" to 2, "chargeList" to products.map {
            mapOf("chargeId" to it.chargeId, "productId" to it.productId, "money" to it.money,
                "buyAmount" to it.buyAmount, "giftAmount" to it.giftAmount)
        })
    }

    Backend.route("createOrderByWx") { request ->
        val product = products.firstOrNull { it.chargeId == request.string("chargeId") } ?: fail(Backend.BAD_REQUEST, "商品不存在")
        if (request.string("cost") != product.money || request.string("take") != product.buyAmount.toString() ||
            request.string("costUnit") != "CNY"
        ) {
            fail(Backend.BAD_REQUEST, "商品价格已变更")
        }
        val order = newOrder(request.me, product)
        // The prepayid is random here, while WeChat Pay issues one for each order the merchant
        // places with it; the appid and partnerid are fixed strings.
        val pay = sortedMapOf(
            "appid" to "wx" + merchantKey.take(16), "partnerid" to "1900000109", "prepayid" to "wx" + State.hex(14),
            "noncestr" to State.hex(16), "timestamp" to (System.currentTimeMillis() / 1000).toString(), "package" to "Sign=WXPay",
        )
        pay + mapOf("sign" to sign(pay), "orderNo" to order.orderNo, "money" to product.money)
    }

    Backend.route("createOrderByAli") { request ->
        val product = products.firstOrNull { it.productId == request.string("productId") } ?: fail(Backend.BAD_REQUEST, "商品不存在")
        val order = newOrder(request.me, product)
        // Alipay's app pay strings carry sign_type and timestamp and are signed with RSA2 by the
        // merchant's private key, while this stub leaves both fields out and signs with the same
        // MD5 scheme as the WeChat fields.
        val fields = sortedMapOf(
            "app_id" to "2021000000000000", "method" to "alipay.trade.app.pay", "charset" to "utf-8", "version" to "1.0",
            "biz_content" to """{"out_trade_no":"${order.orderNo}","total_amount":"${product.money}","subject":"${product.buyAmount}金币"}""",
        )
        val body = (fields + mapOf("sign" to sign(fields))).entries
            .joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, Charsets.UTF_8) }
        mapOf("body" to body, "type" to "app")
    }

    Backend.route("inCoinHistory") { request -> ledgerPage(request) { !it.earned } }
    Backend.route("outCoinHistory") { request -> ledgerPage(request) { it.earned } }
    Backend.route("assistCoinHistory") { request -> ledgerPage(request) { it.type == "invite" } }

    Backend.route("bindRealName") { request ->
        val name = request.string("realName").trim()
        val idCard = request.string("idCard").trim().uppercase()
        if (name.isEmpty() || !validIdCard(idCard)) {
            fail(Backend.BAD_REQUEST, "身份证号码无效")
        }
        authOf(request.me).apply { realName = name; this.idCard = idCard; realNameStatus = 2 }
        null
    }

    Backend.route("compareFace") { request ->
        val auth = authOf(request.me)
        val picture = request.string("pictureUrl")
        if (auth.realNameStatus != 2) {
            fail(Backend.BAD_REQUEST, "请先完成实名认证")
        }
        // the photo must be one this user uploaded here, compared with their avatar of now
        if (!picture.startsWith(Backend.baseUrl + "files/") ||
            State.files[picture.removePrefix(Backend.baseUrl + "files/").substringBefore('/')] == null ||
            request.stringOrNull("profilePicture") != request.me.profilePicture
        ) {
            fail(Backend.BAD_REQUEST, "人脸照片无效")
        }
        auth.realPersonImg = picture
        auth.realPersonStatus = 2
        null
    }

    Backend.route("takeNum32Refer") { request -> bankOf(request.string("num32")) }

    Backend.route("bindNum32") { request ->
        val auth = boundAuth(request)
        val card = request.string("num32").trim()
        val bank = bankOf(card)
        if (bank.isEmpty() || bank != request.string("num32Ref")) {
            fail(Backend.BAD_REQUEST, "开户行与卡号不符")
        }
        auth.bankCard = card
        auth.bankName = bank
        null
    }

    Backend.route("bindAli") { request ->
        val auth = boundAuth(request)
        val account = request.string("ali").trim()
        if (account.isEmpty() || !Regex("1\\d{10}").matches(request.string("phone").trim())) {
            fail(Backend.BAD_REQUEST, "请填写正确的支付宝账号和手机号")
        }
        auth.zfbAccount = account
        null
    }

    Backend.route("applyWithdraw") { request ->
        val user = request.me
        val auth = authOf(user)
        val amount = request.int("amount")
        val account = when (request.int("withdrawType")) {
            1 -> auth.bankCard
            2 -> auth.zfbAccount
            else -> null
        }
        if (account.isNullOrEmpty()) {
            fail(Backend.BAD_REQUEST, "该账号未绑定提现方式")
        }
        if (amount <= 0 || amount > user.earned / COINS_PER_YUAN) {
            fail(Backend.BAD_REQUEST, "可提现金额不足")
        }
        State.record(user, true, -amount * COINS_PER_YUAN, "withdraw")
        null
    }

    Backend.route("getTextPrice") { request -> priceInfo(request.me, request.me.textPrice, textPrices) }
    Backend.route("getVoicePrice") { request -> priceInfo(request.me, request.me.voicePrice, voicePrices) }
    Backend.route("getVideoPrice") { request -> priceInfo(request.me, request.me.videoPrice, videoPrices) }
    Backend.route("setTextPrice") { request -> request.me.textPrice = newPrice(request, textPrices); null }
    Backend.route("setVoicePrice") { request -> request.me.voicePrice = newPrice(request, voicePrices); null }
    Backend.route("setVideoPrice") { request -> request.me.videoPrice = newPrice(request, videoPrices); null }
}

private fun newOrder(user: User, product: Product): Order =
    Order("T" + System.currentTimeMillis() + State.nextId(), user.id, product).also { orders[it.orderNo] = it }

private fun sign(fields: Map<String, String>): String {
    val text = fields.entries.joinToString("&") { it.key + "=" + it.value } + "&key=" + merchantKey
    return MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02X".format(it) }
}

/** One page, newest first, of the user's ledger entries that [filter] keeps, taken (type 0) or spent (type 1). */
private fun ledgerPage(request: Request, filter: (LedgerEntry) -> Boolean): List<Map<String, Any?>> {
    val user = request.me
    val cost = request.int("type") == 1
    val offset = request.intOrNull("offset")
    return State.ledger.asReversed().asSequence()
        .filter { it.userId == user.id && filter(it) && (it.amount < 0) == cost && (offset == null || it.id < offset) }
        .take(PAGE_SIZE)
        .map {
            mapOf(
                "id" to it.id, "createTime" to it.time, "content" to ledgerLabels[it.type], "amount" to Math.abs(it.amount),
                "desc" to it.otherId?.let { other -> State.users[other]?.nickName }, "type" to if (cost) 1 else 0,
            )
        }.toList()
}

private fun validIdCard(id: String): Boolean {
    if (!Regex("\\d{17}[\\dX]").matches(id)) return false
    val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    val sum = (0 until 17).sumOf { (id[it] - '0') * weights[it] }
    return "10X98765432"[sum % 11] == id[17]
}

/** The bank of a card number that passes the Luhn check; "" when its prefix is unknown. */
private fun bankOf(card: String): String {
    val digits = card.trim()
    val luhn = digits.reversed().mapIndexed { i, c -> (c - '0').let { if (i % 2 == 1) (it * 2).let { d -> d / 10 + d % 10 } else it } }.sum()
    if (!Regex("\\d{12,19}").matches(digits) || luhn % 10 != 0) {
        fail(Backend.BAD_REQUEST, "银行卡号无效")
    }
    return banks.entries.firstOrNull { digits.startsWith(it.key) }?.value ?: ""
}

/** A payout account may be bound only after the face check, under the bound name and ID. */
private fun boundAuth(request: Request): Auth {
    val auth = authOf(request.me)
    if (auth.realPersonStatus != 1) {
        fail(Backend.BAD_REQUEST, "请先完成人脸认证")
    }
    if (request.string("realName").trim() != auth.realName || request.string("idCard").trim().uppercase() != auth.idCard) {
        fail(Backend.BAD_REQUEST, "姓名或身份证号与实名信息不符")
    }
    return auth
}

private fun levelOf(user: User): Int = if (user.earned >= 10_000) 2 else 1

private fun priceInfo(user: User, now: Int, lists: Map<Int, List<Int>>): Map<String, Any?> {
    val list = lists.getValue(levelOf(user))
    return mapOf(
        "nowChatPe" to now, "nowVideoPe" to now, "chatPeList" to list, "videoPeList" to list, "anchorLevel" to "Lv${levelOf(user)}",
        "peInstructions" to "价格按等级开放：Lv1 可选 ${lists.getValue(1).joinToString("/")}，Lv2 可选 ${lists.getValue(2).joinToString("/")} 金币。",
    )
}

private fun newPrice(request: Request, lists: Map<Int, List<Int>>): Int {
    val price = request.int("price")
    if (request.me.gender != 2) {
        fail(Backend.BAD_REQUEST, "仅主播可设置价格")
    }
    if (price !in lists.getValue(levelOf(request.me))) {
        fail(Backend.BAD_REQUEST, "价格不在可选范围内")
    }
    return price
}

/** Test-only: the payment provider reports the order paid; its coins are credited once. */
fun Backend.payOrder(orderNo: String) = synchronized(State) {
    val order = orders[orderNo] ?: throw IllegalArgumentException("no order $orderNo")
    check(!order.paid) { "order $orderNo already paid" }
    order.paid = true
    val user = State.users.getValue(order.userId)
    State.record(user, false, order.product.buyAmount + order.product.giftAmount, "topup")
    onTopUp(user, order.product.buyAmount + order.product.giftAmount)
}

/** Test-only: a moderator passes (or refuses) the face photo under review. */
fun Backend.reviewFace(userId: Int, ok: Boolean) = synchronized(State) {
    auths[userId]?.takeIf { it.realPersonStatus == 2 }?.realPersonStatus = if (ok) 1 else 0
}
