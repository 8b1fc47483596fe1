/*
 * Runs one call's lifecycle as a singleton. The request methods check the current status, raise a
 * loading flag and launch the matching StreamHolder call on the IO dispatcher. Each new status
 * goes through processStreamStatus on the main thread, which drops repeated callStatus values and
 * settles the caller or callee role in selfSender. It then publishes streamStatus and drives
 * keep-alive mode, the daemon service, the stream SDK and the face-count job for WAITING,
 * PREPARING and CONNECTED, while NONE tears all of it down. initialize must run first so the
 * keep-alive, command and message listeners are registered.
 */
package melnovio.tenacity.tas.content.stream

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import melnovio.tenacity.tas.model.StreamStatus
import melnovio.tenacity.tas.selfInfo
import core.CombineSpan
import core.SignalSDK
import core.StreamSDK
import core.appCtx
import core.appScope
import core.disableAssertFaceCount
import core.keepAliveInfo
import core.printInfo
import core.requirePermissions
import core.resetKeepAliveModeTo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

object StreamController {

    private var initialized = false
    private var taskSenderStart: Job? = null
    private var taskAutoCloseByZeroFace: Job? = null

    /**
     * Null while the role is unknown. processStreamStatus sets it to false on WAITING and back to
     * null on NONE. When it is true, PREPARING starts the sender and CONNECTED joins the room
     * number carried in the status.
     */
    var selfSender: Boolean? = null

    val streamStatus = MutableLiveData<StreamStatus?>()
    val inviteStatus = MutableLiveData<StreamStatus?>()
    val connectingStatus = MutableLiveData<StreamStatus?>()
    val hideCameraUserId = MutableLiveData<String?>()
    val joinedIMRooms = mutableListOf<String>()
    val messageDataList = MutableLiveData<List<CharSequence>>()
    /**
     * Reads streamStatus on every access, so it is null before any status arrives and again after
     * NONE.
     */
    val currentStatus get() = streamStatus.value

    val renderSelf: StreamView by lazy(RenderSelfStreamView)
    val renderRemote: StreamView by lazy(RenderRemoteStreamView)

    val loadingSenderInvite = MutableLiveData<Boolean>()
    val loadingAcceptInvite = MutableLiveData<Boolean>()
    val loadingCancelInvite = MutableLiveData<Boolean>()
    val loadingRefuseInvite = MutableLiveData<Boolean>()
    val loadingClose = MutableLiveData<Boolean>()

    fun initialize() {
        // This guard makes later calls no-ops, so each listener is passed to observeForever only
        // once.
        if (initialized) return
        initialized = true

        keepAliveInfo.observeForever(KeepAliveListener)
        SignalSDK.receivedCmdMessage.observeForever(StreamCmdListener)
        SignalSDK.receivedMessage.observeForever(MessageListener)

        // Initialization ends by requesting a close, which still passes through the loadingClose
        // guard in streamClose.
        streamClose()
    }

    fun senderInvite(
        context: FragmentActivity?,
        userId: Int?,
        callType: Int = STREAM_CALL_TYPE_VIDEO,
        hideCamera: Int = 0,
        source: Int = STREAM_SOURCE_INVITE,
    ) {
        if (userId == null) return
        // Returns without a word while a status with a non-null callStatus is held, so a second
        // invite cannot start during a call.
        if (currentStatus?.callStatus != null) return

        context?.requirePermissions(
            listOf(
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO
            ), "音视频通话功能需要您授权【相机】【麦克风】才能正常使用。"
        ) {
            // The internal overload is reached only through this callback. With a null context the
            // ?. call skips the request entirely.
            senderInvite(userId, callType, hideCamera, source)
        }
    }

    internal fun senderInvite(
        userId: Int,
        callType: Int,
        hideCamera: Int,
        source: Int
    ) {
        // This is set on the caller's thread before the IO launch, and the LiveData value setter
        // requires the main thread.
        loadingSenderInvite.value = true
        printInfo { "StreamController senderInvite $userId" }

        appScope.launch(Dispatchers.IO) {
            StreamHolder.invite(userId, callType, hideCamera, source)
        }
    }

    private fun senderStart() {
        printInfo { "StreamController senderStart" }
        // Cancels any earlier enter job so only the latest one stays tracked and can be cancelled
        // on NONE.
        taskSenderStart?.cancel()
        taskSenderStart = appScope.launch(Dispatchers.IO) {
            StreamHolder.enter()
        }
    }

    fun receiverAcceptInvite() {
        // Accepting is only possible while the held status is WAITING.
        if (currentStatus?.callStatus != STREAM_STATUS_WAITING) return

        loadingAcceptInvite.value = true
        printInfo { "StreamController receiverAcceptInvite" }

        appScope.launch(Dispatchers.IO) {
            StreamHolder.accept()
        }
    }

    fun senderCancelInvite() {
        loadingCancelInvite.value = true
        printInfo { "StreamController senderCancelInvite" }

        appScope.launch(Dispatchers.IO) {
            StreamHolder.cancel()
        }
    }

    fun receiverRefuseInvite() {
        loadingRefuseInvite.value = true
        printInfo { "StreamController receiverRefuseInvite" }

        appScope.launch(Dispatchers.IO) {
            StreamHolder.refuse()
        }
    }

    fun streamClose(closeReason: Int = 0) {
        // While loadingClose is true, further close requests return at once.
        if (loadingClose.value == true) return
        loadingClose.value = true
        printInfo { "StreamController streamClose" }

        appScope.launch(Dispatchers.IO) {
            StreamHolder.close(closeReason)
        }
    }

    internal fun processStreamStatus(newValue: StreamStatus?) {
        // Throws IllegalArgumentException off the main thread, since this method writes LiveData
        // values directly.
        require(Looper.getMainLooper() == Looper.myLooper())
        printInfo { "StreamController processStreamStatus ${newValue?.callStatus}" }

        // This runs before the equality check, so a repeated CONNECTED status still refreshes
        // connectingStatus.
        if (newValue?.callStatus == STREAM_STATUS_CONNECTED) {
            connectingStatus.value = newValue
        }

        // 状态值没有发生变化时不做处理
        if (currentStatus?.callStatus == newValue?.callStatus) return

        // 身份未知时收到状态 1，视为受邀方
        if (selfSender == null) {
            if (newValue?.callStatus == STREAM_STATUS_WAITING) {
                selfSender = false
            }
        }

        // close on callStatus 2
        if (selfSender == null) {
            // With no role known, PREPARING or CONNECTED requests a close and returns before
            // streamStatus changes. For example, a null role with status 2 leads to
            // streamClose(0).
            if (newValue?.callStatus == STREAM_STATUS_PREPARING) {
                streamClose()
                return
            }
        }

        // close on callStatus 3
        if (selfSender == null) {
            if (newValue?.callStatus == STREAM_STATUS_CONNECTED) {
                streamClose()
                return
            }
        }

        // Publishing comes before the branches, so assertFaceCount reads the new callType through
        // currentStatus.
        streamStatus.value = newValue
        StreamPreparingMedia.process(selfSender, newValue)

        if (newValue?.callStatus == STREAM_STATUS_WAITING) {
            resetKeepAliveModeTo(1)

            inviteStatus.value = newValue
            AtvStream.start()

        } else if (newValue?.callStatus == STREAM_STATUS_PREPARING) {
            resetKeepAliveModeTo(1)

            if (selfSender == true) {
                senderStart()
            }

        } else if (newValue?.callStatus == STREAM_STATUS_CONNECTED) {
            resetKeepAliveModeTo(1)

            StreamDaemonService.start(appCtx)

            // 发起方使用状态中的房间号，受邀方使用自己的房间号
            val channelId = when (selfSender) {
                // selfSender cannot be null here because that case already returned above, so the
                // else branch is not reached. The !! throws if roomNo or selfInfo is null.
                true -> newValue.roomNo!!
                false -> selfInfo!!.roomNo
                else -> error("unreachable")
            }

            val openMicrophone = newValue.callType == STREAM_CALL_TYPE_AUDIO

            // The steps run in order: local preview, room login with the channel id as text,
            // publishing, then playing the remote stream keyed by memberId as text.
            StreamSDK.startPreview(renderSelf.textureView)
            StreamSDK.loginRoom(channelId.toString())
            StreamSDK.startPublishingStream(openMicrophone)
            StreamSDK.startPlayingStream(newValue.memberId!!.toString(), renderRemote.textureView)
            StreamSDK.muteSpeaker(false)
            StreamSDK.muteMicrophone(false)

            AtvStream.start()
            // Runs after currentStatus already holds the connected status, so its callType check
            // sees this call.
            assertFaceCount()

        } else if (newValue?.callStatus == STREAM_STATUS_NONE) {
            resetKeepAliveModeTo(0)

            StreamDaemonService.stop(appCtx)

            selfSender = null
            inviteStatus.value = null
            connectingStatus.value = null
            hideCameraUserId.value = null

            // Quits every room recorded in joinedIMRooms before clearing the list, so the next
            // call starts empty.
            joinedIMRooms.forEach(SignalSDK::quitChatRoom)
            joinedIMRooms.clear()

            StreamSDK.stopPublishingStream()
            StreamSDK.stopPreview()
            StreamSDK.logoutRoom()

            clearSimpleStreamNotifier()

            messageDataList.value = emptyList()
            // Once currentStatus is null, the face-count loop exits at its next check, and senderInvite
            // accepts a new call.
            streamStatus.value = null

            // Cancelling both tracked jobs stops any pending sender enter and any running
            // face-count job.
            taskAutoCloseByZeroFace?.cancel()
            taskSenderStart?.cancel()
        }
    }

    fun sendHideCameraMessage(hideUserId: Int?) {
        // Does nothing when there is no current status or its memberId is null. hideUserId is
        // passed on as given, even when it is null.
        currentStatus?.memberId?.let { memberId ->
            appScope.launch(Dispatchers.IO) {
                StreamHolder.hideCamera(hideUserId, memberId)
            }
        }
    }

    fun sendLikeMessage() {
        currentStatus?.memberId?.let { memberId ->
            appScope.launch(Dispatchers.IO) {
                StreamHolder.like(memberId)
            }
        }
    }

    private fun assertFaceCount() {
        // Continues only when selfInfo's gender equals 2, the call is video and
        // disableAssertFaceCount is false.
        if (selfInfo?.gender != 2) return
        if (currentStatus?.callType != STREAM_CALL_TYPE_VIDEO) return
        if (disableAssertFaceCount) return

        // Replaces any earlier job and starts the loop on Main with a counter element of 20 and a
        // second argument of 20.
        taskAutoCloseByZeroFace?.cancel()
        taskAutoCloseByZeroFace = appScope.launch(Dispatchers.Main) {
            assertFaceCountLoop(Ref.IntRef().apply { element = 20 }, 20)
        }
    }

    internal fun appendTextMessage(text: String) {
        // Builds a new list instead of mutating the held one and puts the newest span first, so
        // [a, b] plus c becomes [c, a, b].
        val current = messageDataList.value ?: emptyList()
        val messages = current.toMutableList()
        val span = CombineSpan().also { it.add(text) }
        messages.add(0, span)
        messageDataList.value = messages
    }

    internal fun clearTextMessage(text: String) {
        val current = messageDataList.value ?: emptyList()
        // Drops every entry whose text contains the given substring and publishes the filtered
        // copy.
        messageDataList.value = current.filterNot { it.toString().contains(text) }
    }

}
