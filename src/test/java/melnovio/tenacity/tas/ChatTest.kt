/*
 * Robolectric tests of the chat features, run against an in-process backend. A Peer writes or
 * sends media through backend calls, and the signed-in user's screens (the AtvHome chat tab,
 * AtvChat and the fixed list screens) are launched and polled with waitUntil until their paged
 * adapters show the expected state. What reached the peer is read back from RongServer's
 * undelivered queue. The list helpers measure and lay out a RecyclerView at a fixed size so that
 * findViewHolderForAdapterPosition returns bound holders. Shared LiveData and flags (connection
 * status, stream status, isAppBackground) are changed inside try/finally so that later tests start
 * from the restored value.
 */
package melnovio.tenacity.tas

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.CallRecord
import backend.Greeting
import backend.State
import backend.callRecords
import backend.postNotice
import com.google.gson.Gson
import core.SignalSDK
import core.audioRecording
import core.mediaRecordOutput
import core.isAppBackground
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus
import io.rong.imlib.RongServer
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import java.io.File
import melnovio.tenacity.tas.content.AtvBestFriend
import melnovio.tenacity.tas.content.AtvCallHistory
import melnovio.tenacity.tas.content.AtvNoReplyYetUser
import melnovio.tenacity.tas.content.AtvHome
import melnovio.tenacity.tas.content.AtvSysMessage
import melnovio.tenacity.tas.content.PopAudioRecord
import melnovio.tenacity.tas.content.chat.AtvChat
import melnovio.tenacity.tas.content.chat.ChatAdapter
import melnovio.tenacity.tas.content.conversation.ConversationFragment
import melnovio.tenacity.tas.content.stream.StreamController
import melnovio.tenacity.tas.content.user.PopUserMedia
import melnovio.tenacity.tas.model.StreamStatus
import melnovio.tenacity.tas.model.UserPictureInfo
import melnovio.tenacity.tas.model.UserVideoInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/**
 * Every test signs in first, through signInAs or home, because selfId is dereferenced with !!
 * afterwards.
 */
class ChatTest : AppTest() {

    /**
     * Returns only the messages the paging adapter has loaded so far; the snapshot's items leave
     * out placeholders.
     */
    private fun bubbles(chat: AtvChat): List<Message> =
        (chat.findViewById<RecyclerView>(R.id.chatLayout).adapter as ChatAdapter).snapshot().items

    /** The bubble's view, laid out. */
    private fun bubbleView(chat: AtvChat, index: Int): View {
        // The callers run as plain unit tests, so nothing lays the list out; without the measure
        // and layout below, no holder is bound and the !! on the last line throws.
        val list = chat.findViewById<RecyclerView>(R.id.chatLayout)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // The index must fall within the 1920-pixel viewport, or no holder exists for it.
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** What reached the peer's IM: (objectName, content). */
    private fun inbox(peer: Peer) = RongServer.undelivered(peer.id.toString()).map { it.objectName to JSONObject(it.content) }

    /** The chat tab's rows: (targetId, row view). */
    private fun rows(home: AtvHome): List<Pair<String, View>> {
        // Clicking conversationLayout switches home to the chat tab, so afterwards exactly one
        // fragment is visible; single throws if none or several are.
        val list = home.findViewById<View>(R.id.conversationLayout).let {
            click(it)
            home.supportFragmentManager.fragments.single { f -> f.isVisible }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        }
        // The height is 4000 rather than 1920 so that the four fixed rows and every conversation
        // are bound; a row below the viewport would make the !! in the mapping throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        @Suppress("UNCHECKED_CAST")
        val items = (list.adapter as PagingDataAdapter<Conversation, *>).snapshot().items
        // Pairs each row's targetId with its bound view, so fixed rows appear under their negative
        // ids ("-1" to "-4").
        return items.mapIndexed { i, c -> c.targetId to list.findViewHolderForAdapterPosition(i)!!.itemView }
    }

    /** The chat tab's rows as its list holds them. */
    @Suppress("UNCHECKED_CAST")
    private fun conversations(home: AtvHome): List<Conversation> =
        (home.supportFragmentManager.fragments.single { it.isVisible }.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as PagingDataAdapter<Conversation, *>).snapshot().items

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * Each call removes one intent from the application's queue of started activities, so calls
     * must follow the order in which activities were started.
     */
    private fun nextStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * A type 0 message with messageId 0 is a plain text message from the peer to user id to.
     */
    private fun write(from: Peer, to: Int, text: String) = from.call("chatSendMessage", "userId" to to, "type" to 0, "content" to text, "messageId" to 0)

    @Test
    fun chatTabListsConversationsAndNotice() {
        val b = Peer(1)
        signInAs(2)
        // The peer writes before home launches, so the conversation has to come from the initial
        // load, not from a live event.
        write(b, selfId!!, "在吗")
        Backend.postNotice(selfId!!, "公告", "欢迎")
        val home = launch(AtvHome::class.java)
        // the conversations and the latest notice arrive by two requests
        waitUntil { rows(home).any { it.first == b.id.toString() } && rows(home).any { it.first == "-1" && text(it.second, R.id.lastMessage) == "公告 欢迎" } }
        val rows = rows(home).toMap()
        // The four fixed rows come first in the order -1 to -4, and the single peer conversation
        // follows them.
        assertEquals(listOf("-1", "-2", "-3", "-4", b.id.toString()), rows(home).map { it.first })
        assertEquals("在吗", text(rows.getValue(b.id.toString()), R.id.lastMessage))
        // One unread message shows the count "1".
        assertEquals("1", text(rows.getValue(b.id.toString()), R.id.unreadCount))
        assertEquals("公告 欢迎", text(rows.getValue("-1"), R.id.lastMessage))
        assertEquals(View.VISIBLE, rows.getValue("-1").findViewById<View>(R.id.unreadCount).visibility)
        // An empty imStatus means the tab shows no connection note while the status is connected.
        assertEquals("", home.findViewById<TextView>(R.id.imStatus).text.toString())

        // a man's tab has no unanswered row
        val man = home(1)
        waitUntil { rows(man).isNotEmpty() }
        assertFalse(rows(man).any { it.first == "-3" })
    }

    @Test
    fun chatTabCreatedAgainShowsTheImStatus() {
        val home = home(2)
        click(home.findViewById(R.id.conversationLayout))
        val tab = home.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
        // Rebuilds the fragment's view; the assertion checks that the new view also follows
        // connectionStatus.
        recreateView(tab)
        // The text is asserted right after the value is set, so the tab's observer must update
        // imStatus synchronously on the test thread.
        SignalSDK.connectionStatus.value = ConnectionStatus.CONNECTING
        try {
            assertEquals("(连接中)", tab.requireView().findViewById<TextView>(R.id.imStatus).text.toString())
        } finally {
            // The status is restored in finally so a failed assertion does not leave every later
            // test in CONNECTING.
            SignalSDK.connectionStatus.value = ConnectionStatus.CONNECTED
        }
    }

    @Test
    fun rowOpensTheChatAndClearsUnread() {
        val b = Peer(1)
        signInAs(2)
        write(b, selfId!!, "在吗")
        val home = launch(AtvHome::class.java)
        waitUntil { rows(home).any { it.first == b.id.toString() } }
        click(rows(home).toMap().getValue(b.id.toString()))
        // Launches exactly the intent that the row click started, so any extras the row put on it
        // reach AtvChat.
        val chat = launch(AtvChat::class.java, nextStarted())
        waitUntil { chat.findViewById<TextView>(R.id.name).text.isNotEmpty() && bubbles(chat).isNotEmpty() }
        assertEquals(State.users.getValue(b.id).nickName, chat.findViewById<TextView>(R.id.name).text.toString())
        assertEquals(listOf("在吗"), bubbles(chat).map { SignalSDK.getSimpleString(it.content) })

        // Destroying the chat and resuming home makes the tab reload, which is what brings the
        // cleared unread count into the list.
        controllerOf(chat).pause().stop().destroy()
        controllerOf(home).pause().resume()
        waitUntil { conversations(home).single { it.targetId == b.id.toString() }.unreadMessageCount == 0 }
        // The global unread total also drops to 0, since this was the only unread message.
        assertEquals(0, SignalSDK.totalUnreadCount.value)
    }

    @Test
    fun sendsTextVoiceMediaAndGreeting() {
        val b = Peer(2)
        home(1)
        val chat = chat(b)
        // a double tap on the greeting of an empty chat sends one
        val sayHello = chat.findViewById<View>(R.id.menuSayHello)
        // Both clicks are performed back to back; the single RC:TxtMsg in the peer's inbox below
        // shows that only one greeting is sent for the pair.
        sayHello.setTag(R.id.tap_interval, -1000L)
        sayHello.performClick()
        sayHello.performClick()
        waitUntil { lastTip() == "打招呼消息已发出" && bubbles(chat).isNotEmpty() }
        assertEquals(listOf("RC:TxtMsg"), inbox(b).map { it.first })
        // The (sender, receiver) pair is recorded once the greeting is accepted.
        assertTrue((selfId!! to b.id) in State.greeted)

        chat.findViewById<EditText>(R.id.inputValue).setText("你好")
        click(chat.findViewById(R.id.send))
        // The greeting and the typed text give two bubbles, and both must reach SENT.
        waitUntil { bubbles(chat).size == 2 && bubbles(chat).all { it.sentStatus == Message.SentStatus.SENT } }

        // Voice is sent by publishing a (file, duration) pair; a 100-byte file with duration 3
        // turns into an RC:HQVCMsg whose duration is 3.
        PopAudioRecord.outputAudio.value = File(File(chat.filesDir, "upload").apply { mkdirs() }, "a.aac").apply { writeBytes(ByteArray(100)) } to 3
        PopUserMedia.pictureSelectedEvent.value = Gson().fromJson("""{"headImageUrl":"http://x/p.jpg","width":720,"height":1280,"status":1}""", UserPictureInfo::class.java)
        PopUserMedia.videoSelectedEvent.value = UserVideoInfo(1, 1, "http://x/v.mp4", 720, 1280)
        // Five messages are expected: the greeting, the text, the voice clip, the picture and the
        // video.
        waitUntil { inbox(b).size == 5 }
        // The greeting is dropped first because it shares RC:TxtMsg with the text, which leaves
        // four distinct keys for toMap.
        val got = inbox(b).drop(1).toMap()
        assertEquals(setOf("RC:TxtMsg", "RC:HQVCMsg", "app:img", "app:video"), got.keys)
        assertEquals(3, got.getValue("RC:HQVCMsg").getInt("duration"))
        assertEquals("http://x/p.jpg", got.getValue("app:img").getString("url"))
        waitUntil { bubbles(chat).size == 5 && bubbles(chat).all { it.sentStatus == Message.SentStatus.SENT } }

        // A duration of 0 is rejected with the too-short tip before the file is used, so the file
        // need not exist.
        PopAudioRecord.outputAudio.value = File(chat.cacheDir, "b.aac") to 0
        idle()
        assertEquals("录音时间太短", lastTip())

    }

    @Test
    fun aVoiceClipAtItsLimitIsKeptOnceAndItsPlaybackEndsWithTheSheet() {
        val chat = chat(Peer(2).also { home(1) })
        // Without RECORD_AUDIO granted, the micro click would not lead to the recording sheet used
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click(chat.findViewById(R.id.micro))
        val sheet = chat.supportFragmentManager.fragments.filterIsInstance<PopAudioRecord>().single()
        // Every non-null publication of mediaRecordOutput is collected, so a second publication of
        // the same clip would show up as a size of 2.
        val published = mutableListOf<Pair<File, Int>>()
        val count = Observer<Pair<File, Int>?> { it?.let(published::add) }
        // observeForever ignores lifecycles, so the observer is removed in finally.
        mediaRecordOutput.observeForever(count)
        try {
            click(sheet.requireView().findViewById(R.id.startRecord))
            waitUntil { audioRecording.value == true }
            // The recorder is a static field named mediaRecorder, reached by reflection so that
            // its shadow can be driven.
            val recorder = Class.forName("core.AudiosKt").getDeclaredField("mediaRecorder").apply { isAccessible = true }.get(null) as MediaRecorder
            (ShadowMediaRecorder::class.java.getDeclaredField("infoListener").apply { isAccessible = true }.get(shadowOf(recorder)) as MediaRecorder.OnInfoListener)
                .onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
            idle()
            // The user then taps stop; exactly one publication and a false audioRecording show
            // that stopping after the limit keeps the clip once.
            click(sheet.requireView().findViewById(R.id.stopRecord))
            assertEquals(1, published.size)
            assertEquals(false, audioRecording.value)
        } finally {
            mediaRecordOutput.removeObserver(count)
        }

        // Registers a 5-second clip for the published path so that ShadowMediaPlayer can prepare
        // the file when the voice layout is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(published[0].first.absolutePath), ShadowMediaPlayer.MediaInfo(5_000, 0))
        click(sheet.requireView().findViewById(R.id.voiceLayout))
        val player = PopAudioRecord::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(sheet) as MediaPlayer
        click(sheet.requireView().findViewById(R.id.close))
        // END is the state a player reaches after release(), so closing the sheet must release the
        // player it started.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun refusedSendFailsAndNothingReachesThePeer() {
        val b = Peer(2)
        // A price of 10 with no coins makes the send fail.
        State.users.getValue(b.id).textPrice = 10
        home(1)
        val chat = chat(b)
        chat.findViewById<EditText>(R.id.inputValue).setText("你好")
        click(chat.findViewById(R.id.send))
        // singleOrNull requires exactly one bubble, so the failed message stays in the list as
        // FAILED.
        waitUntil { bubbles(chat).singleOrNull()?.sentStatus == Message.SentStatus.FAILED }
        assertEquals("金币不足，请先充值", lastTip())
        assertEquals(emptyList<Any>(), inbox(b))

        // with coins the receiver earns the price
        Backend.creditCoins(selfId!!, 10)
        chat.findViewById<EditText>(R.id.inputValue).setText("再试")
        click(chat.findViewById(R.id.send))
        // The inbox holds one message, the retry, because the refused message never reached the
        // peer.
        waitUntil { inbox(b).size == 1 }
        assertEquals(0, State.users.getValue(selfId!!).coins)
        assertEquals(10, State.users.getValue(b.id).earned)
    }

    @Test
    fun girlGreetsWithHerTemplate() {
        val b = Peer(1)
        home(2)
        val id = State.nextId()
        // Stores a reviewed default greeting (status 1) with a text and a picture in the
        // "url#width#height" form.
        State.greetings[id] = Greeting(id, selfId!!, "哈喽", null, "http://x/p.jpg#720#1280", null).apply { status = 1; isDefault = true }
        click(chat(b).findViewById(R.id.menuSayHello))
        // The template sends two messages: the text, then the picture.
        waitUntil { inbox(b).size == 2 }
        // Pictures carry their address under url and text carries it under content; the
        // "#720#1280" suffix is stripped from the sent url.
        assertEquals(listOf("RC:TxtMsg" to "哈喽", "app:img" to "http://x/p.jpg"), inbox(b).map { it.first to it.second.optString(if (it.first == "app:img") "url" else "content") })
    }

    @Test
    fun receivesIntoTheOpenChatAndInTheBackground() {
        val b = Peer(1)
        val home = home(2)
        val chat = chat(b)
        write(b, selfId!!, "你好呀")
        waitUntil { bubbles(chat).isNotEmpty() }
        assertEquals("你好呀", SignalSDK.getSimpleString(bubbles(chat).single().content))

        // unsigned: dropped
        RongServer.publishPrivate(b.id.toString(), selfId.toString(), "RC:TxtMsg", """{"content":"假的"}""", false)
        idle()
        assertEquals(1, bubbles(chat).size)

        // in the background a notification opens the launcher of messages
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Both activities are stopped so that no screen is showing when the next message arrives.
        controllerOf(chat).pause().stop()
        controllerOf(home).pause().stop()
        // the process lifecycle that sets this does not run under Robolectric
        isAppBackground = true
        try {
            write(b, selfId!!, "睡了吗")
            val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            waitUntil { shadowOf(manager).allNotifications.isNotEmpty() }
            val notification = shadowOf(manager).allNotifications.last()
            assertEquals("睡了吗", shadowOf(notification).contentText.toString())
            // Tapping the notification leads to AtvLauncherMessage, not straight to the chat.
            assertEquals(AtvLauncherMessage::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        } finally {
            isAppBackground = false
        }
    }

    @Test
    fun listScreensShowBackendRows() {
        val b = Peer(1)
        signInAs(2)
        val me = selfId!!
        Backend.postNotice(me, "公告", "欢迎")
        write(b, me, "在吗")
        val home = launch(AtvHome::class.java)
        waitUntil { rows(home).any { it.first == b.id.toString() } }

        // This local listOf shadows Kotlin's listOf inside this test because it takes a Class. It
        // clicks the fixed row that maps to the class, checks and launches the started intent, and
        // waits until the list has items or shows its empty view before laying it out.
        fun listOf(clazz: Class<out core.SuperActivity>): RecyclerView {
            click(rows(home).toMap().getValue(mapOf(AtvSysMessage::class.java to "-1", AtvBestFriend::class.java to "-2", AtvNoReplyYetUser::class.java to "-3", AtvCallHistory::class.java to "-4").getValue(clazz)))
            val intent = nextStarted()
            assertEquals(clazz.name, intent.component!!.className)
            val screen = launch(clazz, intent)
            waitUntil { screen.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount > 0 || screen.findViewById<View>(R.id.emptyLayout).visibility == View.VISIBLE }
            val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            return list
        }

        // The notice screen shows the notice's body text in its first row.
        val notices = listOf(AtvSysMessage::class.java)
        assertEquals("欢迎", notices.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.content).text.toString())
        // Coming back to home reloads the tab, where the notice row's unread count is now 0.
        controllerOf(home).pause().resume()
        waitUntil { conversations(home).single { it.targetId == "-1" }.unreadMessageCount == 0 }

        // Before the user answers, the peer is not yet a close friend.
        assertEquals(0, listOf(AtvBestFriend::class.java).adapter!!.itemCount)
        val unanswered = listOf(AtvNoReplyYetUser::class.java)
        // The hello button on an unanswered row opens a chat with that user's id.
        click(unanswered.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.menuSayHello))
        assertEquals(b.id, nextStarted().getIntExtra("userId", 0))

        // after answering, B is a close friend and no longer unanswered
        val chat = chat(b)
        chat.findViewById<EditText>(R.id.inputValue).setText("在")
        click(chat.findViewById(R.id.send))
        waitUntil { inbox(b).isNotEmpty() }
        val friends = listOf(AtvBestFriend::class.java)
        assertEquals(State.users.getValue(b.id).nickName, friends.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.name).text.toString())
        click(friends.findViewHolderForAdapterPosition(0)!!.itemView)
        assertEquals(b.id, nextStarted().getIntExtra("userId", 0))
        // The list is relaunched, so the empty unanswered list reflects the answer just sent.
        assertEquals(0, listOf(AtvNoReplyYetUser::class.java).adapter!!.itemCount)

        val calls = listOf(AtvCallHistory::class.java)
        // The call list starts empty.
        assertEquals(0, calls.adapter!!.itemCount)
        // The record is added under a lock on State so it does not race the backend's own access;
        // the screen is relaunched afterwards to load it.
        synchronized(State) { callRecords += CallRecord(State.nextId(), b.id, me, 2).apply { callTime = 65_000; callStatus = 1 } }
        assertEquals(State.users.getValue(b.id).nickName, listOf(AtvCallHistory::class.java).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.name).text.toString())
    }

    @Test
    fun receivedPictureAndVideoOpenTheViewer() {
        val b = Peer(1)
        home(2)
        // Type 1 is a picture and type 3 a video, both sent with a "url#720#1280" content.
        b.call("chatSendMessage", "userId" to selfId, "type" to 1, "content" to "http://x/p.jpg#720#1280", "messageId" to 0)
        b.call("chatSendMessage", "userId" to selfId, "type" to 3, "content" to "http://x/v.mp4#720#1280", "messageId" to 0)
        val chat = chat(b)
        waitUntil { bubbles(chat).size == 2 }
        // Each bubble opens one DialogFragment viewer; it is dismissed before the next click,
        // because single would throw if two were present.
        for (index in 0..1) {
            click(bubbleView(chat, index).findViewById<ImageView>(R.id.value))
            val viewer = chat.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
            viewer.dismissAllowingStateLoss()
            idle()
        }
        // A status with callStatus 3 and the peer as member makes a tap show the in-call tip
        // instead of opening the viewer.
        StreamController.streamStatus.value = StreamStatus(callStatus = 3, memberId = b.id)
        try {
            click(bubbleView(chat, 0).findViewById<ImageView>(R.id.value))
            assertEquals("通话中", lastTip())
            assertTrue(chat.supportFragmentManager.fragments.none { it is DialogFragment })
        } finally {
            // Cleared in finally so the global stream status does not leak into later tests.
            StreamController.streamStatus.value = null
        }
    }
}
