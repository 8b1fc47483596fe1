/*
 * Runs the full-screen call screen for a one-to-one audio or video call, with StreamController as
 * the source of state and StreamSDK handling camera and audio. onCreate wires each button to a
 * StreamController or StreamSDK action, then observes StreamController's LiveData. The
 * streamStatus observer switches the layout between waiting, preparing and connected, and finishes
 * the activity when there is no call. attachRender moves the two render views that
 * StreamController owns between the full-screen container and the floating one. The companion
 * start() decides whether to open this screen, show a notification instead, or do nothing.
 */
package melnovio.tenacity.tas.content.stream

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.content.PopGift
import melnovio.tenacity.tas.model.UserInfo
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.selfId
import melnovio.tenacity.tas.selfInfo
import core.colorInt
import core.StreamSDK
import core.SuperActivity
import core.activityFinish
import core.activityList
import core.asyncLoad
import core.getColorInt
import core.getConnectingTimeString
import core.getDp
import core.isAppBackground
import core.isDebug
import core.printInfo
import core.requirePermissions
import core.setupClickListener
import core.systemWindowInsetsTop
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AtvStream : SuperActivity() {

    override val statusBarColorDark: Int = "#011B1C1E".getColorInt()
    override val statusBarColorLight: Int = "#01FFFFFF".getColorInt()
    override val navigationBarColorLight: Int = "#01FFFFFF".getColorInt()
    override val navigationBarColorDark: Int = "#01151515".getColorInt()
    override val navigationBarTranslucent: Boolean = true

    private val avatar by lazy { findViewById<ImageView>(R.id.avatar) }
    private val nickname by lazy { findViewById<TextView>(R.id.nickname) }
    private val tip by lazy { findViewById<TextView>(R.id.tip) }
    private val uniqueId by lazy { findViewById<TextView>(R.id.uniqueId) }
    private val streamConfirm by lazy { findViewById<View>(R.id.streamConfirm) }
    private val streamConfirmImage by lazy { findViewById<View>(R.id.streamConfirmImage) }
    private val streamCancel by lazy { findViewById<View>(R.id.streamCancel) }
    private val streamCancelImage by lazy { findViewById<View>(R.id.streamCancelImage) }
    private val streamClose by lazy { findViewById<View>(R.id.streamClose) }
    private val streamCloseLoading by lazy { findViewById<View>(R.id.streamCloseLoading) }
    private val like by lazy { findViewById<View>(R.id.like) }
    private val gift by lazy { findViewById<View>(R.id.gift) }
    internal val timeInfo by lazy { findViewById<TextView>(R.id.timeInfo) }

    private val renderDeep by lazy { findViewById<FrameLayout>(R.id.renderDeep) }
    private val renderFloat by lazy { findViewById<RenderFloatLayout>(R.id.renderFloat) }

    private val closeCamera by lazy { findViewById<ImageView>(R.id.closeCamera) }
    private val switchCamera by lazy { findViewById<ImageView>(R.id.switchCamera) }
    private val microphone by lazy { findViewById<ImageView>(R.id.microphone) }
    private val speaker by lazy { findViewById<ImageView>(R.id.speaker) }
    private val windowMode by lazy { findViewById<ImageView>(R.id.windowMode) }

    private val adapter by lazy { StreamMessageAdapter() }
    /**
     * Guards queryOtherInfo, so repeated waiting-status emissions start at most one request at a
     * time.
     */
    private val loadingUserInfo = MutableLiveData<Boolean>()
    /**
     * Holds the other party's profile; once it is set, queryOtherInfo returns without asking
     * again.
     */
    internal val userInfo = MutableLiveData<UserInfo>()
    /**
     * Stays null until the call connects, so taps on renderFloat before then do nothing; true puts
     * the remote video full-screen and the own video in the floating window.
     */
    private var otherRenderDeep: Boolean? = null

    /**
     * Ticker that advances the call-time label; it is replaced on every connectingStatus emission.
     */
    private var timeGoTask: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_stream)
        // Keeps the screen awake for the whole call; FLAG_SECURE, set outside debug builds, blocks
        // screenshots and screen recording of the window.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (!isDebug) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // An enabled callback with an empty body swallows the back press, so the user leaves only
        // through windowMode or a status that finishes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // 通话界面屏蔽返回键
            }
        })

        // Pads the status-bar placeholder by the top system inset so the content below clears the
        // status bar.
        findViewById<ImageView>(R.id.sysStatusBar).setPadding(0, systemWindowInsetsTop, 0, 0)

        findViewById<RecyclerView>(R.id.messageList).apply {
            // With no item animator, replacing the whole list through submitData doesn't flash
            // change animations.
            itemAnimator = null
            // reverseLayout is true, so position 0 sits at the bottom edge, which the
            // messageDataList observer scrolls to.
            layoutManager = LinearLayoutManager(this@AtvStream, RecyclerView.VERTICAL, true)
            adapter = this@AtvStream.adapter
        }

        switchCamera.setupClickListener {
            StreamSDK.switchFrontOfCamera()
        }
        // Starts from the SDK's current mute state, so reopening the screen mid-call shows the
        // right icon; each tap inverts that state and redraws the icon to match.
        microphone.setImageResource(if (StreamSDK.isMicrophoneMuted()) R.mipmap.microphone_mute else R.mipmap.microphone_ok)
        microphone.setupClickListener {
            val nowMute = !StreamSDK.isMicrophoneMuted()
            StreamSDK.muteMicrophone(nowMute)
            microphone.setImageResource(if (nowMute) R.mipmap.microphone_mute else R.mipmap.microphone_ok)
        }
        speaker.setImageResource(if (StreamSDK.isSpeakerMuted()) R.mipmap.speaker_mute else R.mipmap.speaker_ok)
        speaker.setupClickListener {
            val nowMute = !StreamSDK.isSpeakerMuted()
            StreamSDK.muteSpeaker(nowMute)
            speaker.setImageResource(if (nowMute) R.mipmap.speaker_mute else R.mipmap.speaker_ok)
        }
        closeCamera.setImageResource(if (StreamController.hideCameraUserId.value == selfId?.toString()) R.mipmap.hidden_camera else R.mipmap.opended_camera)
        closeCamera.setupClickListener {
            // The own id is compared as a string because hideCameraUserId stores strings. Both the
            // shared LiveData and a message are updated, so the local icon and the other side stay
            // in agreement.
            if (StreamController.hideCameraUserId.value == selfId?.toString()) {
                StreamController.hideCameraUserId.value = null
                StreamController.sendHideCameraMessage(null)
                closeCamera.setImageResource(R.mipmap.opended_camera)
            } else {
                StreamController.hideCameraUserId.value = selfId?.toString()
                StreamController.sendHideCameraMessage(selfId)
                closeCamera.setImageResource(R.mipmap.hidden_camera)
            }
        }

        streamCancel.setupClickListener {
            // A sender cancels its own invite; any other role, including an unknown null one,
            // refuses the invite.
            if (StreamController.selfSender == true) StreamController.senderCancelInvite() else StreamController.receiverRefuseInvite()
        }
        streamConfirm.setupClickListener {
            // Only a receiver can accept. For a sender or a null role the tap does nothing.
            if (StreamController.selfSender == false) StreamController.receiverAcceptInvite()
        }
        streamClose.setupClickListener {
            StreamController.streamClose()
        }
        like.setupClickListener {
            StreamController.sendLikeMessage()
        }
        gift.setupClickListener {
            // The gift popup opens only when both currentStatus and its memberId are non-null.
            StreamController.currentStatus?.memberId?.let { PopGift.take(it).display(supportFragmentManager) }
        }
        windowMode.setupClickListener {
            // Finishes only this activity and does not call streamClose.
            activityFinish(AtvStream::class.java)
        }

        // Swaps which video is full-screen and which floats. This uses attachRender's default, so
        // no fade-in runs.
        renderFloat.setTapListener {
            otherRenderDeep?.let { nowDeep ->
                otherRenderDeep = !nowDeep
                attachRender()
            }
        }

        userInfo.observe(this) {
            // Loads the avatar as a 110 dp square.
            avatar.asyncLoad(it?.profilePicture, getDp(110), getDp(110), null)
            nickname.text = it.nickName
        }
        // The jump to position 0 happens right away; the smooth scroll is posted so that it runs
        // after the new items have been laid out.
        StreamController.messageDataList.observe(this) {
            adapter.submitData(it)
            findViewById<RecyclerView>(R.id.messageList).scrollToPosition(0)
            findViewById<RecyclerView>(R.id.messageList).post {
                findViewById<RecyclerView>(R.id.messageList).smoothScrollToPosition(0)
            }
        }

        // This observer and the two below each disable and dim both invite buttons, so neither can
        // start another request while any invite call is pending.
        StreamController.loadingAcceptInvite.observe(this) { loading ->
            streamConfirm.isEnabled = !loading
            streamConfirm.alpha = if (loading) 0.7F else 1F
            streamCancel.isEnabled = !loading
            streamCancel.alpha = if (loading) 0.7F else 1F
        }
        StreamController.loadingRefuseInvite.observe(this) { loading ->
            streamCancel.isEnabled = !loading
            streamCancel.alpha = if (loading) 0.7F else 1F
            streamConfirm.isEnabled = !loading
            streamConfirm.alpha = if (loading) 0.7F else 1F
        }
        StreamController.loadingCancelInvite.observe(this) { loading ->
            streamCancel.isEnabled = !loading
            streamCancel.alpha = if (loading) 0.7F else 1F
            streamConfirm.isEnabled = !loading
            streamConfirm.alpha = if (loading) 0.7F else 1F
        }
        StreamController.loadingClose.observe(this) { loading ->
            streamCloseLoading.visibility = if (loading) View.VISIBLE else View.GONE
            streamClose.isEnabled = !loading
            streamClose.alpha = if (loading) 0.7F else 1F
        }
        StreamController.connectingStatus.observe(this) { status ->
            timeInfo.text = getConnectingTimeString(status?.callTime)

            val callTime = status?.callTime
            timeGoTask?.cancel(null)
            if (callTime != null && callTime > 0L) {
                timeGoTask = lifecycleScope.launch(Dispatchers.Main) {
                    var timeStamp = callTime
                    delay(480)
                    while (true) {
                        timeStamp += 480
                        timeInfo.text = getConnectingTimeString(timeStamp)
                        delay(480)
                    }
                }
            }
        }
        // Each call status sets the visibility of every control it touches. A null status or
        // STREAM_STATUS_NONE finishes the activity, and any other value leaves the screen as it
        // is. In the waiting state the other party's profile is fetched, with memberId 0 used when
        // the status has none.
        StreamController.streamStatus.observe(this) { status ->
            if (status?.callStatus == STREAM_STATUS_WAITING) {
                // 待命状态
                queryOtherInfo(status?.memberId ?: 0)
                // Only the sender sees a waiting tip; a receiver gets empty text.
                tip.text = if (StreamController.selfSender == true) "等待对方响应" else ""
                tip.visibility = VISIBLE
                avatar.visibility = VISIBLE
                nickname.visibility = VISIBLE
                streamConfirm.isEnabled = true
                streamCancel.isEnabled = true
                // A sender sees only the cancel button, while a receiver sees both accept and
                // refuse.
                if (StreamController.selfSender == true) {
                    streamConfirm.visibility = GONE
                    streamConfirmImage.visibility = GONE
                    streamCancel.visibility = VISIBLE
                    streamCancelImage.visibility = VISIBLE
                } else {
                    streamConfirm.visibility = VISIBLE
                    streamConfirmImage.visibility = VISIBLE
                    streamCancel.visibility = VISIBLE
                    streamCancelImage.visibility = VISIBLE
                }
                like.visibility = GONE
                gift.visibility = GONE
                switchCamera.visibility = GONE
                microphone.visibility = GONE
                speaker.visibility = GONE
                closeCamera.visibility = GONE
                streamClose.visibility = GONE
                timeInfo.visibility = GONE
                windowMode.visibility = GONE
                renderFloat.visibility = GONE
            } else if (status?.callStatus == STREAM_STATUS_PREPARING) {
                // 连接中状态
                tip.text = "建立连接中"
                tip.visibility = VISIBLE
                avatar.visibility = VISIBLE
                nickname.visibility = VISIBLE
                // Buttons left visible by the waiting state stay visible here, but are dimmed to
                // 0.7 and disabled until the call connects.
                streamConfirm.alpha = .7F
                streamCancel.alpha = .7F
                streamConfirm.isEnabled = false
                streamCancel.isEnabled = false
                like.visibility = GONE
                gift.visibility = GONE
                switchCamera.visibility = GONE
                microphone.visibility = GONE
                speaker.visibility = GONE
                closeCamera.visibility = GONE
                streamClose.visibility = GONE
                timeInfo.visibility = GONE
                windowMode.visibility = GONE
                renderFloat.visibility = GONE
            } else if (status?.callStatus == STREAM_STATUS_CONNECTED) {
                // 通话中状态
                uniqueId.text = "${status?.memberId}_${status?.callId}"
                // Fills the id label with memberId and callId joined by an underscore, for example
                // 42_7.
                tip.visibility = GONE
                avatar.visibility = GONE
                nickname.visibility = GONE
                streamConfirm.visibility = GONE
                streamConfirmImage.visibility = GONE
                streamCancel.visibility = GONE
                streamCancelImage.visibility = GONE

                // Each time the call connects, the remote video goes full-screen and both
                // containers fade in.
                otherRenderDeep = true
                attachRender(true)
                like.visibility = VISIBLE
                gift.visibility = VISIBLE
                // Camera switching and the floating preview appear only for video calls.
                switchCamera.visibility = if (status?.callType == STREAM_CALL_TYPE_VIDEO) VISIBLE else GONE
                microphone.visibility = VISIBLE
                speaker.visibility = VISIBLE
                // closeCamera needs selfInfo's gender to be 1 and a video call, while windowMode
                // appears only when that gender is 2.
                closeCamera.visibility = if (selfInfo?.gender == 1 && status?.callType == STREAM_CALL_TYPE_VIDEO) VISIBLE else GONE
                streamClose.visibility = VISIBLE
                timeInfo.visibility = VISIBLE
                windowMode.visibility = if (selfInfo?.gender == 2) VISIBLE else GONE
                renderFloat.visibility = if (status?.callType == STREAM_CALL_TYPE_VIDEO) VISIBLE else GONE
            } else if (status?.callStatus == STREAM_STATUS_NONE || status?.callStatus == null) {
                // 空闲状态 / 接收不到连接状态 finish
                activityFinish(AtvStream::class.java)
            }
        }

    }

    /**
     * An Android View can have only one parent, so each render view is removed from whatever holds
     * it before it is added again; otherwise addView throws IllegalStateException.
     */
    private fun attachRender(byConnect: Boolean = false) {
        if (otherRenderDeep == true) {
            // 视频通话显示对方视频
            StreamController.renderRemote.let { remote ->
                (remote.parent as? ViewGroup)?.removeView(remote)
                renderDeep.addView(remote)
            }
            StreamController.renderSelf.let { self ->
                (self.parent as? ViewGroup)?.removeView(self)
                renderFloat.attachContentView(self)
            }
        } else {
            // 视频通话显示自己视频
            StreamController.renderRemote.let { remote ->
                (remote.parent as? ViewGroup)?.removeView(remote)
                renderFloat.attachContentView(remote)
            }
            StreamController.renderSelf.let { self ->
                (self.parent as? ViewGroup)?.removeView(self)
                renderDeep.addView(self)
            }
        }
        // Only the transition to connected fades in. Both containers start fully transparent and
        // animate to opaque after a 500 ms delay.
        if (byConnect) {
            renderDeep.alpha = 0F
            renderFloat.alpha = 0F
            renderDeep.animate().alpha(1F).setStartDelay(500).start()
            renderFloat.animate().alpha(1F).setStartDelay(500).start()
        }
    }

    private fun queryOtherInfo(memberId: Int) {
        // Returns early if the profile is already loaded or a request is already running.
        if (userInfo.value != null) return
        if (loadingUserInfo.value == true) return
        loadingUserInfo.value = true
        lifecycleScope.launch(Dispatchers.Main) {
            // userInfo is set only on success; after a failure it stays null, which lets a later
            // waiting status try again.
            processRequest { api.userInfo(memberId) }.onSuccess { userInfo.value = it }
            // Cleared either way, so a later status retries a request that failed or gave nothing.
            loadingUserInfo.value = false
        }
    }

    companion object {
        /**
         * Opens the call screen for the current StreamController role, unless it is already the
         * top activity.
         */
        fun start() {
            printInfo { "AtvStream start" }
            // The last entry in activityList is treated as the visible activity; when it is
            // already AtvStream, nothing happens.
            val activity = activityList.lastOrNull()
            if (activity is AtvStream) return
            printInfo { "AtvStream start isAppBackground $isAppBackground selfSender ${StreamController.selfSender}" }
            // In the background a receiver gets a notification instead of the screen, and a sender
            // gets nothing.
            if (isAppBackground) {
                if (StreamController.selfSender != true) {
                    displayStreamNotifier()
                }
            } else {
                // In the foreground there must be a host activity and a known role. The launch
                // happens inside the callback passed to requirePermissions for the camera and
                // microphone.
                if (activity != null && StreamController.selfSender != null) {
                    val cameraPermission = Manifest.permission.CAMERA
                    val audioPermission = Manifest.permission.RECORD_AUDIO
                    activity.requirePermissions(listOf(cameraPermission, audioPermission), "音视频通话功能需要您授权【相机】【麦克风】才能正常使用。") {
                        printInfo { "AtvStream start launched" }
                        val launchIntent = Intent(activity, AtvStream::class.java)
                        // The cast picks the Serializable overload of putExtra, because a nullable
                        // Boolean can't bind to the primitive boolean overload.
                        launchIntent.putExtra("selfSender", StreamController.selfSender as Serializable?)
                        activity.startActivity(launchIntent)
                    }
                }
            }
        }
    }
}
