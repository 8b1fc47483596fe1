package melnovio.tenacity.tas

import android.content.Intent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import core.SignalSDK
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus
import io.rong.imlib.RongCoreClient
import io.rong.imlib.RongServer
import io.rong.imlib.model.Message
import melnovio.tenacity.tas.content.AtvHome
import melnovio.tenacity.tas.content.chat.AtvChat
import melnovio.tenacity.tas.content.chat.ChatAdapter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatTest : AppTest() {

    /** Signs in with [gender], opens home and waits for the IM to connect as this user. */
    private fun home(gender: Int): AtvHome {
        signInAs(gender)
        val home = launch(AtvHome::class.java)
        waitUntil {
            SignalSDK.connectionStatus.value == ConnectionStatus.CONNECTED &&
                RongCoreClient.getInstance().currentUserId == selfId.toString()
        }
        return home
    }

    private fun chat(peer: Peer): AtvChat = launch(AtvChat::class.java, Intent().putExtra("userId", peer.id))

    private fun bubbles(chat: AtvChat): List<Message> =
        (chat.findViewById<RecyclerView>(R.id.chatLayout).adapter as ChatAdapter).snapshot().items

    /** What reached the peer's IM: (objectName, content). */
    private fun inbox(peer: Peer) = RongServer.undelivered(peer.id.toString()).map { it.objectName to JSONObject(it.content) }

    @Test
    fun textGoesToThePeer() {
        val b = Peer(2)
        home(1)
        val chat = chat(b)
        chat.findViewById<EditText>(R.id.inputValue).setText("你好")
        click(chat.findViewById(R.id.send))
        waitUntil { bubbles(chat).singleOrNull()?.sentStatus == Message.SentStatus.SENT }
        assertEquals(listOf("RC:TxtMsg" to "你好"), inbox(b).map { it.first to it.second.getString("content") })
    }
}
