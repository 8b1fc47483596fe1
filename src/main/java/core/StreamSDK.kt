/*
 * Wraps one lazily created ZegoExpressEngine in a process-wide object and exposes camera preview,
 * beauty settings, room login and logout, stream publishing and playback, and mute controls over
 * it. The first call that touches `engine` builds and configures it, so no setup call is needed
 * beforehand. Room state lives in `roomId`: `loginRoom` sets it, `logoutRoom` clears it, and every
 * stream id is built from it plus a user id, with "-1" standing in when either is missing. A
 * beauty preview installs a custom video process handler, and `stopPreview` releases it.
 */
package core

import android.app.Application
import android.view.TextureView

import melnovio.tenacity.tas.selfInfo

import im.zego.expressample.faceu.demo.process.VideoFilterByProcess2
import im.zego.zegoexpress.ZegoExpressEngine
import im.zego.zegoexpress.callback.IZegoEventHandler
import im.zego.zegoexpress.constants.ZegoAECMode
import im.zego.zegoexpress.constants.ZegoScenario
import im.zego.zegoexpress.constants.ZegoVideoBufferType
import im.zego.zegoexpress.constants.ZegoVideoMirrorMode
import im.zego.zegoexpress.constants.ZegoViewMode
import im.zego.zegoexpress.entity.ZegoCanvas
import im.zego.zegoexpress.entity.ZegoCustomVideoProcessConfig
import im.zego.zegoexpress.entity.ZegoEffectsBeautyParam
import im.zego.zegoexpress.entity.ZegoEngineProfile
import im.zego.zegoexpress.entity.ZegoUser
import im.zego.zegoexpress.entity.ZegoVideoConfig

object StreamSDK {

    /**
     * Null means no room is joined; `loginRoom` uses this to choose between a fresh login and a
     * room switch.
     */
    private var roomId: String? = null

    private const val captureWidth = 540
    private const val captureHeight = 960
    private const val bitrate = 1500
    private const val fps = 25
    /**
     * `startPreview` resets this to true, and `switchFrontOfCamera` toggles it and applies the new
     * value.
     */
    private var useFrontCamera = false
    private var videoFilterByProcess: VideoFilterByProcess2? = null
    private val appId: Long by lazy {
        native.streamAppId()
    }
    private val appSign: String by lazy {
        native.streamAppSign()
    }
    /**
     * `setVideoMirrorMode` flips this before applying it, so the first call applies NO_MIRROR.
     */
    private var isMirrorMode = true
    /**
     * Built once, on first access, from the lazily read app id and sign. Encode size is set equal
     * to capture size (540x960), at bitrate 1500 and 25 fps, with echo cancellation, gain control
     * and noise suppression all on.
     */
    private val engine: ZegoExpressEngine by lazy {
        val profile = ZegoEngineProfile()
        profile.appID = appId
        profile.appSign = appSign
        profile.application = appCtx.applicationContext as Application
        profile.scenario = ZegoScenario.STANDARD_VIDEO_CALL
        ZegoExpressEngine.createEngine(profile, getEventHandler()).apply {
            enableHardwareEncoder(true)
            enableHardwareDecoder(true)
            enableDebugAssistant(isDebug)
            ZegoVideoConfig().also {
                it.captureWidth = captureWidth
                it.captureHeight = captureHeight
                it.encodeWidth = captureWidth
                it.encodeHeight = captureHeight
                it.bitrate = bitrate
                it.fps = fps
            }.also(::setVideoConfig)
            enableAEC(true)
            enableHeadphoneAEC(true)
            setAECMode(ZegoAECMode.SOFT)
            enableAGC(true)
            enableANS(true)
            enableTransientANS(true)
        }
    }

    // 预览

    fun startPreview(textureView: TextureView, beauty:Boolean = true) {
        engine.useFrontCamera(true)

        // When beauty is false, custom processing is turned off and no new handler is installed.
        engine.enableCustomVideoProcessing(beauty, ZegoCustomVideoProcessConfig().also {
            it.bufferType = ZegoVideoBufferType.GL_TEXTURE_2D
        })
        if (beauty) {
            videoFilterByProcess = VideoFilterByProcess2(fuRenderer)
            engine.setCustomVideoProcessHandler(videoFilterByProcess)
        }
        // Kept in step with the forced front camera set above, so the next switch goes to the back
        // camera.
        useFrontCamera = true
        engine.startPreview(ZegoCanvas(textureView).also {
            it.viewMode = ZegoViewMode.ASPECT_FILL
        })
    }

    fun stopPreview() {
        // The filter is released before the engine stops the preview. Clearing the reference makes
        // `getTrackedFaceCount` return 0.
        videoFilterByProcess?.stopAndDeAllocate()
        videoFilterByProcess =null
        engine.stopPreview()
    }

    fun switchFrontOfCamera() {
        printInfo {"StreamSDK switchFrontOfCamera"}
        useFrontCamera = !useFrontCamera
        engine.useFrontCamera(useFrontCamera)
    }

    fun updateEffectsBeautyParam() {
        val param = ZegoEffectsBeautyParam()
        param.whitenIntensity = BeautyZegoParams.whiten
        param.rosyIntensity = BeautyZegoParams.rosy
        param.smoothIntensity = BeautyZegoParams.smooth
        param.sharpenIntensity = BeautyZegoParams.sharpen
        printInfo {"StreamSDK updateEffectsBeautyParam whiten ${BeautyZegoParams.whiten} rosy ${BeautyZegoParams.rosy} " +
                "smooth ${BeautyZegoParams.smooth} sharpen ${BeautyZegoParams.sharpen}"}
        engine.setEffectsBeautyParam(param)
    }


    // roomId
    fun loginRoom(id: String) {
        // Repeating the same id returns early, so it neither logs in again nor unmutes audio.
        if (roomId == id) return
        // 切换房间
        val oldRoomId = roomId
        // The first login sends the self id and nickname, or "-1" and "Unknown" when they are
        // absent. A later call moves rooms without a logout: with `roomId` "A", `loginRoom("B")`
        // calls `switchRoom("A", "B")`.
        if (oldRoomId == null) {
            engine.loginRoom(id, ZegoUser(selfInfo?.id?.toString()?: "-1", selfInfo?.nickName?: "Unknown"))
        } else {
            engine.switchRoom(oldRoomId, id)
        }
        roomId = id
        printInfo {"StreamSDK loginRoom $id"}
        // Every successful login or switch leaves the microphone and speaker unmuted.
        muteMicrophone(false)
        muteSpeaker(false)
    }

    fun logoutRoom() {
        printInfo {"StreamSDK logoutRoom"}
        roomId?.let {
            engine.logoutRoom(it)
        }
        // Always cleared, so the next `loginRoom` does a fresh login rather than a switch.
        roomId = null
    }

    // image processing
    fun getTrackedFaceCount(): Int = videoFilterByProcess?.getTrackedFaceCount() ?: 0

    // audio
    fun isMicrophoneMuted(): Boolean = engine.isMicrophoneMuted
    fun muteMicrophone(mute: Boolean) {
        printInfo {"StreamSDK muteMicrophone $mute"}
        engine.muteMicrophone(mute)
    }

    fun isSpeakerMuted(): Boolean = engine.isSpeakerMuted
    fun muteSpeaker(mute: Boolean) {
        printInfo {"StreamSDK muteSpeaker $mute"}
        engine.muteSpeaker(mute)
    }

    fun setVideoMirrorMode() {
        printInfo {"StreamSDK setVideoMirrorMode"}
        isMirrorMode = !isMirrorMode
        engine.setVideoMirrorMode(if (isMirrorMode) ZegoVideoMirrorMode.BOTH_MIRROR else ZegoVideoMirrorMode.NO_MIRROR)
    }

    // handle stream
    fun startPublishingStream(onlyAudio: Boolean) {
        printInfo {"StreamSDK startPublishingStream onlyAudio $onlyAudio"}
        // Video is muted when `onlyAudio` is true. The stream id comes from the room and self id:
        // room "42" and self id 7 give "@42@7@".
        engine.mutePublishStreamVideo(onlyAudio)
        val streamId = generateStreamId(roomId?: "-1", selfInfo?.id?.toString() ?: "-1")
        engine.startPublishingStream(streamId)
    }

    fun stopPublishingStream() {
        printInfo {"StreamSDK stopPublishingStream"}
        engine.stopPublishingStream()
    }

    fun startPlayingStream(userId: String, textureView: TextureView) {
        printInfo {"StreamSDK startPlayingStream $userId"}
        // Uses the same id scheme as publishing, so it targets the stream that user published in
        // the current room.
        val streamId = generateStreamId(roomId?: "-1", userId)
        engine.startPlayingStream(streamId, ZegoCanvas(textureView).also {
            it.viewMode = ZegoViewMode.ASPECT_FILL
        })
    }

    fun stopPlayingStream(userId: String) {
        printInfo { "StreamSDK stopPlayingStream $userId" }
        // The id is recomputed from the current `roomId`, so a room change after
        // `startPlayingStream` yields a different id.
        val streamId = generateStreamId(roomId ?: "-1", userId)
        engine.stopPlayingStream(streamId)
    }

    fun mutePublishStream(type: String?, mute: Boolean?) {
        printInfo {"StreamSDK mutePublishStream $type $mute"}
        // A null `mute` does nothing, and any type other than "all", "audio" or "video" is
        // ignored.
        if (mute == null) return
        when (type) {
            "all" -> {
                engine.mutePublishStreamAudio(mute)
                engine.mutePublishStreamVideo(mute)
            }
            "audio" -> {
                engine.mutePublishStreamAudio(mute)
            }
            "video" -> {
                engine.mutePublishStreamVideo(mute)
            }
        }
    }

    // Stream ID in the form "@roomId@userId@"
    private fun generateStreamId(roomId: String, userId: String): String = "@${roomId}@${userId}@"

    /**
     * Each call returns a new handler that only logs debug errors. The engine receives it once,
     * when it is created.
     */
    internal fun getEventHandler() = object : IZegoEventHandler() {
        override fun onDebugError(errorCode: Int, funcName: String, info: String) {
            printInfo {"StreamSDK onDebugError $errorCode $funcName $info"}
        }
    }

}
