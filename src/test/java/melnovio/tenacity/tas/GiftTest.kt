/*
 * Drives the chat gift flow under Robolectric: a signed-in user opens a chat, taps the gift
 * button, picks a cell in the gift sheet and sends. Each test then checks the sheet, the backend
 * State records and the Rong server queue. The helpers form one sequence: giftSheet opens the
 * sheet and blocks until every gift is bound, pick taps a cell by list id and position, send taps
 * the send button, and user and giftsIn read the results back. On the receiving side, the tests
 * treat the chat's SVGA view as playing once its callback is set.
 */
package melnovio.tenacity.tas

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.State
import backend.giveBackpackGift
import com.opensource.svgaplayer.SVGAImageView
import io.rong.imlib.RongServer
import java.io.File
import melnovio.tenacity.tas.content.PopGift
import melnovio.tenacity.tas.content.chat.AtvChat
import melnovio.tenacity.tas.content.chat.ChatAdapter
import melnovio.tenacity.tas.model.AppGiftMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class GiftTest : AppTest() {

    /** Taps the chat's gift menu and waits for the sheet's gifts. */
    private fun giftSheet(chat: AtvChat): PopGift {
        click(chat.findViewById(R.id.gift))
        val pop = chat.supportFragmentManager.findFragmentByTag("PopGift") as PopGift
        // Waits until the list has one child per backend gift, so pick can address any index
        // without racing the binding.
        waitUntil { pop.requireView().findViewById<RecyclerView>(R.id.giftLayout).childCount == backend.gifts.size }
        return pop
    }

    private fun pick(pop: PopGift, list: Int, index: Int) =
        click(pop.requireView().findViewById<RecyclerView>(list).getChildAt(index).findViewById(R.id.gift))

    private fun send(pop: PopGift) = click(pop.requireView().findViewById(R.id.send))

    /**
     * Reads under the State lock, as every State access in these tests does; getValue throws if
     * the id has no user.
     */
    private fun user(id: Int) = synchronized(State) { State.users.getValue(id) }

    /**
     * Only AppGiftMessage items count, so other messages in the same chat leave the tallies
     * unchanged.
     */
    private fun giftsIn(chat: AtvChat) = (chat.findViewById<RecyclerView>(R.id.chatLayout).adapter as ChatAdapter)
        .snapshot().items.filter { it.content is AppGiftMessage }

    @Test
    fun aGiftIsSentShownInTheChatAndTheSheetOpensAgain() {
        val host = Peer(2)
        home(1)
        // The account gets 100 coins and the first gift costs 10, so the balance ends at 90 and
        // the host earns 10.
        Backend.creditCoins(selfId!!, 100)
        val chat = chat(host)
        val pop = giftSheet(chat)
        // Sending before any pick must keep the sheet open and only raise the tip checked next.
        send(pop)
        assertEquals("尚未选择礼物", lastTip())

        pick(pop, R.id.giftLayout, 0)
        send(pop)
        // Success dismisses the sheet, and the balance LiveData holds a string, hence "90" rather
        // than 90.
        waitUntil { !pop.isAdded && selfCoins.value?.balance == "90" }
        assertEquals(90, user(selfId!!).coins)
        assertEquals(10, user(host.id).earned)
        waitUntil { giftsIn(chat).size == 1 }
        // Exactly one undelivered message, with object name app:gift, must be queued for the host.
        assertEquals(listOf("app:gift"), RongServer.undelivered(host.id.toString()).map { it.objectName })

        // Reopening proves the sheet can be shown again after being dismissed and that its coin
        // header reads the new balance of 90.
        val again = giftSheet(chat)
        assertTrue(again.isAdded)
        assertEquals("金币 90", again.requireView().findViewById<TextView>(R.id.pipeline).text.toString())
    }

    @Test
    fun aBackpackGiftCostsNoCoins() {
        val host = Peer(2)
        home(1)
        // The backpack holds one copy of the first gift and no coins are credited, so a successful
        // send drew on the backpack.
        Backend.giveBackpackGift(selfId!!, backend.gifts.first().id)
        val pop = giftSheet(chat(host))
        val tabs = pop.requireView().findViewById<View>(R.id.topLayout)
        waitUntil { tabs.visibility == View.VISIBLE }
        click(pop.requireView().findViewById(R.id.backpackTab))
        pick(pop, R.id.backpackGiftLayout, 0)
        send(pop)
        waitUntil { !pop.isAdded }
        assertEquals(0, user(selfId!!).coins)
        assertEquals(10, user(host.id).earned)
        // The used copy is removed, which leaves the entry empty or absent.
        assertTrue(backend.backpacks[selfId!!].isNullOrEmpty())
    }

    @Test
    fun tooFewCoinsOrOneselfRefuseTheGift() {
        val host = Peer(2)
        home(1)
        Backend.creditCoins(selfId!!, 100)
        val chat = chat(host)
        val pop = giftSheet(chat)
        // The gift at index 2 costs more than the 100 coins credited, so nothing is charged,
        // earned or queued and the sheet stays open.
        pick(pop, R.id.giftLayout, 2)
        send(pop)
        waitUntil { lastTip() == "金币不足，请先充值" }
        assertTrue(pop.isAdded)
        assertEquals(100, user(selfId!!).coins)
        assertEquals(0, user(host.id).earned)
        assertTrue(RongServer.undelivered(host.id.toString()).isEmpty())

        // gifts listed for oneself cannot be sent
        val own = PopGift.take(selfId!!)
        own.display(chat.supportFragmentManager)
        waitUntil { own.isAdded && own.requireView().findViewById<RecyclerView>(R.id.giftLayout).childCount > 0 }
        pick(own, R.id.giftLayout, 0)
        assertFalse(own.requireView().findViewById<View>(R.id.send).isEnabled)
        // The server refuses the same request too: the host sending to its own id gets the refusal
        // in the message field.
        assertEquals("不能给自己送礼物", host.post("sendGift", "userId" to host.id, "giftId" to backend.gifts.first().id)["message"].asString)
    }

    @Test
    fun aReceivedGiftPlaysOnce() {
        val fan = Peer(1)
        Backend.creditCoins(fan.id, 100)
        home(2)
        val chat = chat(fan)
        // This is a lambda over the screen because each chat call returns a new activity.
        val svga = { screen: AtvChat -> screen.findViewById<View>(R.id.giftAnimation).findViewById<SVGAImageView>(R.id.svgaImageView) }
        fan.call("sendGift", "userId" to selfId, "giftId" to backend.gifts.first().id)
        waitUntil { svga(chat).callback != null && giftsIn(chat).size == 1 }

        // Reopening the chat loads the same gift message, but the new screen's animation must stay
        // idle, so history is never replayed.
        val later = chat(fan)
        waitUntil { giftsIn(later).size == 1 }
        assertEquals(null, svga(later).callback)
    }

    @Test
    fun aGiftAfterTheLayoutLeftTheWindowMidPlayStillPlays() {
        val fan = Peer(1)
        Backend.creditCoins(fan.id, 100)
        home(2)
        val layout = chat(fan).findViewById<ViewGroup>(R.id.giftAnimation)
        val svga = layout.findViewById<SVGAImageView>(R.id.svgaImageView)
        fan.call("sendGift", "userId" to selfId, "giftId" to backend.gifts.first().id)
        waitUntil { svga.callback != null }
        // Removing the layout and re-adding it at its old index detaches it from the window and
        // attaches it again while the first animation is running.
        val parent = layout.parent as ViewGroup
        val index = parent.indexOfChild(layout)
        parent.removeView(layout)
        parent.addView(layout, index)
        idle()
        // Clearing the callback means the next wait sees only a start caused by the second gift.
        svga.callback = null
        fan.call("sendGift", "userId" to selfId, "giftId" to backend.gifts.first().id)
        waitUntil { svga.callback != null }
    }

    @Test
    fun theHomeStartFetchesTheGiftFiles() {
        home(1)
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "remote")
        // Each gift's effect file is expected as gift<id>.<effect> under filesDir/remote; the wait
        // ends once every file exists.
        waitUntil { backend.gifts.all { File(dir, "gift${it.id}.${it.effect}").isFile } }
    }
}
