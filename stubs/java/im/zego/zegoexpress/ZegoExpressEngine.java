// Stand-in for the Zego Express SDK (not served by any registry; the real engine is a JNI wrapper
// over a native library talking to Zego's servers). It has no camera, microphone or network: it
// keeps the engine, room, preview and stream state the app sets, tells the custom video process
// handler when capture starts and stops, and reports misuse through IZegoEventHandler.onDebugError
// on the main thread. No media is captured, sent or received: a preview view only gets a blank
// surface, so its frame can be read.
package im.zego.zegoexpress;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import java.util.HashMap;
import java.util.Map;

import im.zego.zegoexpress.callback.IZegoCustomVideoProcessHandler;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.constants.ZegoAECMode;
import im.zego.zegoexpress.constants.ZegoPublishChannel;
import im.zego.zegoexpress.constants.ZegoVideoMirrorMode;
import im.zego.zegoexpress.entity.ZegoCanvas;
import im.zego.zegoexpress.entity.ZegoCustomVideoProcessConfig;
import im.zego.zegoexpress.entity.ZegoEffectsBeautyParam;
import im.zego.zegoexpress.entity.ZegoEngineProfile;
import im.zego.zegoexpress.entity.ZegoUser;
import im.zego.zegoexpress.entity.ZegoVideoConfig;

public class ZegoExpressEngine {
    // Error codes of the real SDK for publishing / playing outside a room.
    private static final int ERROR_PUBLISHER_NOT_LOGIN = 1003001;
    private static final int ERROR_PLAYER_NOT_LOGIN = 1004001;

    private static ZegoExpressEngine engine;

    private final ZegoEngineProfile profile;
    private final IZegoEventHandler eventHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ZegoVideoConfig videoConfig = new ZegoVideoConfig();
    private boolean frontCamera = true;
    private ZegoVideoMirrorMode mirrorMode;
    private ZegoEffectsBeautyParam effectsBeautyParam = new ZegoEffectsBeautyParam();

    private boolean customVideoProcessing;
    private ZegoCustomVideoProcessConfig customVideoProcessConfig;
    private IZegoCustomVideoProcessHandler customVideoProcessHandler;
    private IZegoCustomVideoProcessHandler startedProcessHandler;

    private ZegoCanvas previewCanvas;
    private String roomID;
    private ZegoUser user;
    private boolean microphoneMuted;
    private boolean speakerMuted;
    private boolean publishVideoMuted;
    private boolean publishAudioMuted;
    private String publishingStreamID;
    private final Map<String, ZegoCanvas> playingStreams = new HashMap<>();

    private ZegoExpressEngine(ZegoEngineProfile profile, IZegoEventHandler eventHandler) {
        this.profile = profile;
        this.eventHandler = eventHandler;
    }

    /** One engine per process, as in the real SDK: a second call returns the existing one. */
    public static synchronized ZegoExpressEngine createEngine(ZegoEngineProfile profile, IZegoEventHandler eventHandler) {
        if (engine == null) {
            engine = new ZegoExpressEngine(profile, eventHandler);
        }
        return engine;
    }

    public void enableHardwareDecoder(boolean enable) {
        // nothing is decoded here
    }

    public void enableHardwareEncoder(boolean enable) {
        // nothing is encoded here
    }

    public void enableDebugAssistant(boolean enable) {
        // errors always go to onDebugError; there is no debug pop-up
    }

    public void setVideoConfig(ZegoVideoConfig config) {
        videoConfig = config;
    }

    // Audio processing switches: there is no audio to process.
    public void enableAEC(boolean enable) {
    }

    public void enableHeadphoneAEC(boolean enable) {
    }

    public void setAECMode(ZegoAECMode mode) {
    }

    public void enableAGC(boolean enable) {
    }

    public void enableANS(boolean enable) {
    }

    public void enableTransientANS(boolean enable) {
    }

    public void useFrontCamera(boolean enable) {
        // Only stored. No camera is switched and nothing reads the flag, whereas the SDK changes
        // which camera captures.
        frontCamera = enable;
    }

    public void enableCustomVideoProcessing(boolean enable, ZegoCustomVideoProcessConfig config) {
        customVideoProcessing = enable;
        customVideoProcessConfig = config;
    }

    public void setCustomVideoProcessHandler(IZegoCustomVideoProcessHandler handler) {
        customVideoProcessHandler = handler;
        updateCapture();
    }

    public void startPreview(ZegoCanvas canvas) {
        previewCanvas = canvas;
        if (canvas.view instanceof TextureView && !((TextureView) canvas.view).isAvailable()) {
            ((TextureView) canvas.view).setSurfaceTexture(new SurfaceTexture(false));
        }
        updateCapture();
    }

    public void stopPreview() {
        previewCanvas = null;
        updateCapture();
    }

    /**
     * Only kept and never read in this stub, whereas the SDK applies these intensities to the
     * captured video when its effects beauty is enabled.
     */
    public void setEffectsBeautyParam(ZegoEffectsBeautyParam param) {
        effectsBeautyParam = param;
    }

    /**
     * This only records the room and user. The SDK logs in through its servers and reports the
     * outcome through room state callbacks of IZegoEventHandler, which this stub never calls.
     */
    public void loginRoom(String roomID, ZegoUser user) {
        this.roomID = roomID;
        this.user = user;
    }

    /** Switching leaves the old room, so its publishing and playing streams stop. */
    public void switchRoom(String fromRoomID, String toRoomID) {
        stopRoomStreams();
        roomID = toRoomID;
    }

    public void logoutRoom(String roomID) {
        if (roomID == null || roomID.equals(this.roomID)) {
            stopRoomStreams();
            this.roomID = null;
        }
    }

    public boolean isMicrophoneMuted() {
        return microphoneMuted;
    }

    public void muteMicrophone(boolean mute) {
        microphoneMuted = mute;
    }

    public boolean isSpeakerMuted() {
        return speakerMuted;
    }

    public void muteSpeaker(boolean mute) {
        speakerMuted = mute;
    }

    public void setVideoMirrorMode(ZegoVideoMirrorMode mirrorMode) {
        this.mirrorMode = mirrorMode;
    }

    public void mutePublishStreamVideo(boolean mute) {
        publishVideoMuted = mute;
    }

    public void mutePublishStreamAudio(boolean mute) {
        publishAudioMuted = mute;
    }

    public void startPublishingStream(String streamID) {
        if (roomID == null) {
            reportDebugError(ERROR_PUBLISHER_NOT_LOGIN, "startPublishingStream", "not logged in to a room");
            return;
        }
        publishingStreamID = streamID;
        updateCapture();
    }

    public void stopPublishingStream() {
        publishingStreamID = null;
        updateCapture();
    }

    public void startPlayingStream(String streamID, ZegoCanvas canvas) {
        if (roomID == null) {
            reportDebugError(ERROR_PLAYER_NOT_LOGIN, "startPlayingStream", "not logged in to a room");
            return;
        }
        playingStreams.put(streamID, canvas);
    }

    public void stopPlayingStream(String streamID) {
        playingStreams.remove(streamID);
    }

    private void stopRoomStreams() {
        publishingStreamID = null;
        playingStreams.clear();
        updateCapture();
    }

    /**
     * The camera runs while previewing or publishing; the custom video process handler is started
     * with it (when processing is enabled) and stopped when it stops or the handler is replaced.
     */
    private void updateCapture() {
        boolean capturing = previewCanvas != null || publishingStreamID != null;
        IZegoCustomVideoProcessHandler wanted = capturing && customVideoProcessing ? customVideoProcessHandler : null;
        if (startedProcessHandler != wanted) {
            if (startedProcessHandler != null) startedProcessHandler.onStop(ZegoPublishChannel.MAIN);
            startedProcessHandler = wanted;
            if (wanted != null) wanted.onStart(ZegoPublishChannel.MAIN);
        }
    }

    private void reportDebugError(int errorCode, String funcName, String info) {
        if (eventHandler != null) {
            mainHandler.post(() -> eventHandler.onDebugError(errorCode, funcName, info));
        }
    }
}
