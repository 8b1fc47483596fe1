// Stand-in for the app's backend: the gift shop (each gift's icon and animation stored as files),
// the users' backpacks, and sending a gift: the sender pays coins (or gives a backpack item), the
// receiver earns them, and the gift goes to both as an IM message "app:gift".
package backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

internal class Gift(val id: Int, val name: String, val price: Int, val effect: String, val icon: String, val animation: String)

/** A gift in a user's backpack, free to send. */
internal class BackpackItem(val gift: Gift) {
    val expireTime = (System.currentTimeMillis() / 1000 + 7 * 24 * 3600).toInt()
}

internal val gifts = ArrayList<Gift>()
internal val backpacks = HashMap<Int, MutableList<BackpackItem>>()

internal fun registerGiftRoutes() {
    listOf(Triple("玫瑰", 10, "svga"), Triple("爱心", 66, "svga"), Triple("跑车", 520, "mp4")).forEachIndexed { i, (name, price, effect) ->
        val png = solidPng(64, 64, Color.getHSBColor(i / 3f, 0.6f, 0.9f))
        gifts += Gift(State.nextId(), name, price, effect, store("image/png", png), store("application/octet-stream", "$effect:$name".toByteArray()))
    }

    Backend.route("giftList") { request ->
        val own = request.int("memberId") == request.me.id
        gifts.map { giftInfo(it, own) }
    }

    Backend.route("backpackGiftList") { request ->
        backpacks[request.me.id].orEmpty().map { giftInfo(it.gift, false) + ("expireTime" to it.expireTime) }
    }

    Backend.route("sendGift") { request ->
        val (from, to, gift) = giftOf(request)
        State.pay(from, to, gift.price, "gift")
        relayGift(from, to, gift)
    }

    Backend.route("sendBackpackGift") { request ->
        val (from, to, gift) = giftOf(request)
        val items = backpacks[from.id]
        val item = items?.firstOrNull { it.gift == gift } ?: fail(Backend.BAD_REQUEST, "背包中没有该礼物")
        items.remove(item)
        State.record(to, true, gift.price, "gift", from)
        relayGift(from, to, gift)
    }
}

/** A plain picture: one rectangle of [color]. */
internal fun solidPng(width: Int, height: Int, color: Color): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { this.color = color; fillRect(0, 0, width, height) }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

private fun store(contentType: String, bytes: ByteArray): String =
    State.hex(8).also { State.files[it] = StoredFile(contentType, bytes) }

private fun fileUrl(id: String, name: String) = "${Backend.baseUrl}files/$id/$name"

private fun giftInfo(gift: Gift, own: Boolean): Map<String, Any?> = mapOf(
    "id" to gift.id, "giftName" to gift.name, "giftPrice" to gift.price, "giftImgUrl" to fileUrl(gift.icon, "gift${gift.id}.png"),
    "srcUrl" to fileUrl(gift.animation, "gift${gift.id}.${gift.effect}"), "dynamicEffect" to gift.effect, "isCanSend" to if (own) 0 else 1,
)

private fun giftOf(request: Request): Triple<User, User, Gift> {
    val to = userOf(request.int("userId"))
    if (to.id == request.me.id) {
        fail(Backend.BAD_REQUEST, "不能给自己送礼物")
    }
    val gift = gifts.firstOrNull { it.id == request.int("giftId") } ?: fail(Backend.BAD_REQUEST, "礼物不存在")
    return Triple(request.me, to, gift)
}

/** The gift as an IM message "app:gift" in both users' chat. */
private fun relayGift(from: User, to: User, gift: Gift): Any? {
    val info = giftInfo(gift, false)
    relayMessage(from, to, "app:gift", mapOf(
        "giftId" to gift.id, "giftImgUrl" to info["giftImgUrl"], "giftName" to gift.name, "giftAmount" to gift.price,
        "srcUrl" to info["srcUrl"], "dynamicEffect" to gift.effect, "senderId" to from.id, "receiverId" to to.id,
        "senderName" to from.nickName, "receiverName" to to.nickName,
    ))
    return null
}

/** Test-only: puts one of a gift into a user's backpack. */
fun Backend.giveBackpackGift(userId: Int, giftId: Int) = synchronized(State) {
    backpacks.getOrPut(userId) { ArrayList() } += BackpackItem(gifts.first { it.id == giftId })
}
