/*
 * Robolectric tests of calls between the signed-in user A and Peer accounts whose requests go
 * straight to Backend. A call screen is never launched directly. streamFrom catches the AtvStream
 * intent another screen started and builds the screen from it. ended waits for StreamController to
 * drop the call and destroys the finishing screen. Tests wait on StreamController.currentStatus's
 * callStatus, and time-driven behaviour is reached by moving Backend's call clock or the main
 * looper's clock with idleFor. After each test the call screen, the call status and the camera
 * face count are reset.
 */
package melnovio.tenacity.tas

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.Calls
import backend.State
import backend.closeCallForViolation
import backend.moveCallClock
import core.SignalSDK
import core.requireAppConfig
import core.startKeepAliveTask
import im.zego.expressample.faceu.demo.faceunity.FURenderer
import im.zego.expresssample.faceu.demo.R as FuR
import java.time.Duration
import kotlinx.coroutines.runBlocking
import melnovio.tenacity.tas.content.AtvAuth
import melnovio.tenacity.tas.content.AtvCallHistory
import melnovio.tenacity.tas.content.AtvBeauty
import melnovio.tenacity.tas.content.AtvTakeFace
import melnovio.tenacity.tas.content.chat.AtvChat
import melnovio.tenacity.tas.content.chat.ChatAdapter
import melnovio.tenacity.tas.content.stream.AtvStream
import melnovio.tenacity.tas.content.stream.RenderFloatLayoutOutSide
import melnovio.tenacity.tas.content.stream.StreamController
import melnovio.tenacity.tas.content.stream.StreamDaemonService
import melnovio.tenacity.tas.content.stream.streamStatusIdle
import melnovio.tenacity.tas.content.userFace
import melnovio.tenacity.tas.model.AppCallMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class CallTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun allowCameraAndMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    @After
    fun forgetCall() {
        // A screen a failed test left open is closed, with errors ignored. Any status still held
        // is set back to idle. The face count, which faceCheckEndsFemaleVideoCall sets to 0, is
        // set back to 1.
        screen?.let { runCatching { it.pause().stop().destroy() } }
        if (StreamController.currentStatus != null) StreamController.processStreamStatus(streamStatusIdle)
        FURenderer.CAMERA_FACE_COUNT = 1
    }

    /**
     * Unlike idle, this moves the main looper's clock forward and runs tasks delayed by up to that
     * many seconds.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private var screen: ActivityController<AtvStream>? = null

    /** The call screen [from] opened. */
    private fun streamFrom(from: Activity): AtvStream {
        // peekNextStartedActivity leaves the intent in place until it is AtvStream.
        // nextStartedActivity then takes it, so the same intent is not used twice.
        waitUntil { shadowOf(from).peekNextStartedActivity()?.component?.className == AtvStream::class.java.name }
        screen = Robolectric.buildActivity(AtvStream::class.java, shadowOf(from).nextStartedActivity).setup()
        idle()
        return screen!!.get()
    }

    /** Waits for the call to end and its screen to finish, which Android then destroys. */
    private fun ended() {
        waitUntil { status() == null }
        // Robolectric does not destroy a finishing activity on its own, so after checking that it
        // is finishing, the test moves it through pause, stop and destroy as Android would.
        assertTrue(screen!!.get().isFinishing)
        screen!!.pause().stop().destroy()
        screen = null
        idle()
    }

    private fun bubbles(chat: AtvChat) = (chat.findViewById<RecyclerView>(R.id.chatLayout).adapter as ChatAdapter).snapshot().items

    private fun chatWith(peer: Peer) = launch(AtvChat::class.java, Intent(app, AtvChat::class.java).putExtra("userId", peer.id))

    private fun Peer.invite(callType: Int) =
        call("streamSenderInvite", "userId" to selfId, "callType" to callType, "hideCamera" to 0, "source" to 0)

    private fun lastCall() = synchronized(State) { Calls.calls.last() }

    private fun status() = StreamController.currentStatus?.callStatus

    /** A command of this peer's app to A's during the call. */
    private fun Peer.send(action: String) {
        // The command is JSON: method peerMessage for targetId A, with data carrying the nickname
        // B, the action and this peer's id as paramsHideId. Its text is wrapped in a content
        // object and sent through sendCmdMessage.
        val data = JSONObject().put("user", JSONObject().put("nickName", "B")).put("action", action).put("paramsHideId", id.toString())
        val command = JSONObject().put("targetId", selfId.toString()).put("method", "peerMessage").put("data", data)
        call("sendCmdMessage", "content" to JSONObject().put("content", command.toString()), "otherId" to selfId, "type" to 1)
    }

    private fun View.shown() = visibility == View.VISIBLE

    /** A (male) calls B from the chat; B accepts; A hangs up. */
    @Test
    fun callFromChat() {
        val b = Peer(2)
        home(1)
        val chat = chatWith(b)
        click(chat.findViewById(R.id.videoCall))
        val stream = streamFrom(chat)
        assertEquals("等待对方响应", stream.findViewById<TextView>(R.id.tip).text.toString())
        // A second tap while a call is open only shows a tip.
        click(chat.findViewById(R.id.videoCall))
        assertEquals("通话中", lastTip())

        b.call("streamReceiverAcceptInvite")
        waitUntil { status() == 3 }
        assertTrue(stream.findViewById<View>(R.id.timeInfo).shown())
        assertEquals(StreamDaemonService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // 75 s of call time pass on Backend's clock without any waiting.
        Backend.moveCallClock(75_000L)
        click(stream.findViewById(R.id.streamClose))
        ended()
        waitUntil { bubbles(chat).any { (it.content as? AppCallMessage)?.closeReason == 7 } }
        assertEquals(StreamDaemonService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(7, lastCall().closeReason)

        // the call history shows its talk time: 75 s and what the test itself took
        val seconds = lastCall().duration
        // Real time spent by the test adds to the 75 s, so only a lower bound holds.
        assertTrue(seconds >= 75)
        val history = launch(AtvCallHistory::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { history.adapter!!.itemCount == 1 }
        // Measuring and laying out at 1080×1920 makes the RecyclerView create its first row's
        // holder without a window.
        history.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        history.layout(0, 0, 1080, 1920)
        val info = history.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.info).text.toString()
        assertTrue(info, info.startsWith("视频通话 通话时长 %02d:%02d ".format(seconds / 60, seconds % 60)))
    }

    /** A moderator ends A's connected call: A is told why, the screen closes. */
    @Test
    fun violationEndsCall() {
        val b = Peer(2)
        home(1)
        val chat = chatWith(b)
        click(chat.findViewById(R.id.videoCall))
        streamFrom(chat)
        b.call("streamReceiverAcceptInvite")
        waitUntil { status() == 3 }

        // A does nothing here: Backend ends the call on its own.
        Backend.closeCallForViolation(selfId!!)
        ended()
        assertEquals("您已涉嫌违规，通话结束", lastTip())
    }

    /** B calls A, who accepts, then refuses; B cancels; A accepts too late. */
    @Test
    fun incomingCalls() {
        val home = home(1)
        val b = Peer(2)
        b.invite(1)
        var stream = streamFrom(home)
        assertTrue(stream.findViewById<View>(R.id.streamConfirm).shown())
        click(stream.findViewById(R.id.streamConfirm))
        waitUntil { status() == 2 }
        b.call("streamSenderStart")
        waitUntil { status() == 3 }
        // B sends closeReason 0 for the connected call, yet the call records 7.
        b.call("streamClose", "closeReason" to 0)
        ended()
        assertEquals(7, lastCall().closeReason)

        b.invite(2)
        // A declines this ringing call through streamCancel, which is recorded as closeReason 2.
        click(streamFrom(home).findViewById(R.id.streamCancel))
        ended()
        assertEquals(2, lastCall().closeReason)

        b.invite(2)
        streamFrom(home)
        b.call("streamSenderCancelInvite")
        ended()

        b.invite(2)
        stream = streamFrom(home)
        // With the IM disconnected, B's cancel never reaches A, so A's accept request is what
        // finds the call over.
        SignalSDK.disconnect()
        b.call("streamSenderCancelInvite")
        click(stream.findViewById(R.id.streamConfirm))
        ended()
        assertEquals("通话已结束", lastTip())
    }

    /**
     * Depth-first search of the view tree for the floating call window; the result is null when
     * none is attached.
     */
    private fun View.floatWindow(): RenderFloatLayoutOutSide? = this as? RenderFloatLayoutOutSide
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).floatWindow() } }

    /** In a video call his like and hidden camera reach her; she mutes, minimises the call to a floating window and taps back; the end takes the window away. */
    @Test
    fun inCallControls() {
        val home = home(2)
        val b = Peer(1)
        b.invite(2)
        val stream = streamFrom(home)
        click(stream.findViewById(R.id.streamConfirm))
        waitUntil { status() == 2 }
        b.call("streamSenderStart")
        waitUntil { status() == 3 }

        b.send("like")
        waitUntil { StreamController.messageDataList.value?.firstOrNull()?.toString() == "B觉得很赞" }
        b.send("hideStreamPreview")
        waitUntil { StreamController.renderRemote.findViewById<View>(R.id.closedCameraEffect).shown() }

        val microphone = stream.findViewById<ImageView>(R.id.microphone)
        click(microphone)
        assertEquals(R.mipmap.microphone_mute, shadowOf(microphone.drawable).createdFromResId)
        click(microphone)
        assertEquals(R.mipmap.microphone_ok, shadowOf(microphone.drawable).createdFromResId)

        click(stream.findViewById(R.id.windowMode))
        // Window mode finishes the call screen while the call goes on, and the test destroys that
        // screen as Android would.
        assertTrue(stream.isFinishing)
        screen!!.pause().stop().destroy()
        val chat = chatWith(b)
        idleFor(1)
        val float = chat.window.decorView.floatWindow()!!
        val box = float.getChildAt(0)
        val now = SystemClock.uptimeMillis()
        // A down and an up 50 ms apart, 5 pixels inside the window's box at its translated
        // position, make a tap rather than a drag. The tap opens the call screen again from the
        // chat.
        float.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, box.translationX + 5, box.translationY + 5, 0))
        float.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, box.translationX + 5, box.translationY + 5, 0))
        idleFor(1)
        streamFrom(chat)

        b.call("streamClose", "closeReason" to 0)
        ended()
        assertNull(chat.window.decorView.floatWindow())
    }

    /** The man pays each started minute at her price; without the coins the call ends, or never starts. */
    @Test
    fun callsCostCoins() {
        val b = Peer(2)
        synchronized(State) { State.users[b.id]!!.videoPrice = 10 }
        home(1)
        // Ten coins at a price of 10 pay for exactly one minute.
        Backend.creditCoins(selfId!!, 10)
        val chat = chatWith(b)
        click(chat.findViewById(R.id.videoCall))
        waitUntil { status() == 1 }
        b.call("streamReceiverAcceptInvite")
        waitUntil { status() == 3 }
        // Connecting charges the first minute at once, and B earns it.
        assertEquals(10, synchronized(State) { State.users[b.id]!!.earned })

        // Two minutes on, the next minute cannot be paid, and the call ends with closeReason 5.
        Backend.moveCallClock(2 * 60_000L)
        waitUntil { status() == null }
        assertEquals(5, lastCall().closeReason)

        click(chat.findViewById(R.id.videoCall))
        waitUntil { lastTip() == "金币不足，请先充值" }
        assertNull(StreamController.currentStatus)
    }

    /** With the IM offline, a heartbeat without a call ends the one the app still shows; the next call rings as incoming. */
    @Test
    fun heartbeatWithoutCallCleansUp() {
        val b = Peer(2)
        home(1)
        val chat = chatWith(b)
        click(chat.findViewById(R.id.videoCall))
        waitUntil { status() == 1 }
        // While offline, A never receives B's refusal, so its status stays at 1 until the
        // keep-alive task runs; the test starts that task by hand.
        SignalSDK.disconnect()
        b.call("streamReceiverRefuseInvite")
        startKeepAliveTask()
        waitUntil { status() == null }
        // The ended call leaves selfSender null. After reconnecting, B's invite sets it to false.
        assertNull(StreamController.selfSender)
        SignalSDK.connect()

        b.invite(2)
        waitUntil { status() == 1 }
        assertEquals(false, StreamController.selfSender)
    }

    /** She answers a video call: no face for 20 s ends it, unless the config turns the check off. */
    @Test
    fun faceCheckEndsFemaleVideoCall() {
        val home = home(2)
        val b = Peer(1)
        fun connect() {
            b.invite(2)
            click(streamFrom(home).findViewById(R.id.streamConfirm))
            waitUntil { status() == 2 }
            b.call("streamSenderStart")
            waitUntil { status() == 3 }
        }
        connect()
        FURenderer.CAMERA_FACE_COUNT = 0
        // After 7 s, a warning starting with 未检测到人脸 shows. 14 s more passes the 20 s limit, and
        // the call ends.
        idleFor(7)
        assertTrue(StreamController.messageDataList.value!!.first().toString().startsWith("未检测到人脸"))
        idleFor(14)
        ended()
        assertEquals(7, lastCall().closeReason)
        // the check's pending second passes: it finds the call gone and stops
        idleFor(1)

        // The second round runs with the face count still at 0. Backend's flag turns the check off
        // in the config, so the cached config is dropped and fetched again before the call. The
        // finally block restores the flag even if an assertion fails.
        Calls.disableAssertFaceCount = true
        try {
            forgetAppConfigs()
            assertTrue(runBlocking { requireAppConfig() })
            connect()
            idleFor(25)
            // After 25 s without a face, the call is still at status 3.
            assertEquals(3, status())
        } finally {
            Calls.disableAssertFaceCount = false
        }
    }

    /** AtvAuth's face binding opens the capture, which hands a frame back after 10 s; without the camera it waits. */
    @Test
    fun faceCapture() {
        signInAs(2)
        val auth = launch(AtvAuth::class.java)
        click(auth.findViewById(R.id.submitBindFace))
        val intent = shadowOf(auth).nextStartedActivity
        assertEquals(AtvTakeFace::class.java.name, intent.component!!.className)
        userFace = null
        val take = launch(AtvTakeFace::class.java, intent)
        // 12 s is past the 10 s after which the capture hands back a frame through userFace.
        idleFor(12)
        assertNotNull(userFace)
        assertTrue(take.isFinishing)

        userFace = null
        // With the camera denied, the same intent yields no frame and the screen stays open.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val denied = launch(AtvTakeFace::class.java, intent)
        idleFor(12)
        assertNull(userFace)
        assertFalse(denied.isFinishing)
    }

    /** A beauty value set in the panel shows again when it is reopened; during a call the screen only closes. */
    @Test
    fun beautySettingsAreKept() {
        val home = home(2)
        click(home.findViewById(R.id.profileLayout))
        click(home.findViewById(R.id.menuBeauty))
        val intent = shadowOf(home).nextStartedActivity
        val beauty = launch(AtvBeauty::class.java, intent)
        click(beauty.findViewById(R.id.beautyImage))
        // The level is set directly on the dialog's SeekBar, and the dialog is dismissed before
        // the panel is opened again.
        ShadowDialog.getLatestDialog().findViewById<SeekBar>(FuR.id.beauty_box_color_level).progress = 80
        ShadowDialog.getLatestDialog().dismiss()
        click(launch(AtvBeauty::class.java, intent).findViewById(R.id.beautyImage))
        assertEquals(80, ShadowDialog.getLatestDialog().findViewById<SeekBar>(FuR.id.beauty_box_color_level).progress)

        Peer(1).invite(2)
        waitUntil { status() == 1 }
        // While a call rings, a newly opened beauty screen hides the beauty button.
        assertFalse(launch(AtvBeauty::class.java, intent).findViewById<ImageView>(R.id.beautyImage).shown())
    }
}
