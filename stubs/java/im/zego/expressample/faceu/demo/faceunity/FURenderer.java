// Stand-in for the FaceUnity beauty module of Zego's sample (not published anywhere; the real
// renderer needs FaceUnity's native libraries, a GL context and a licence). It keeps the beauty
// and filter settings it is given and tracks faces while its surface is up (between
// onSurfaceCreated and onSurfaceDestroyed, driven by VideoFilterByProcess2): the stand-in camera
// shows CAMERA_FACE_COUNT faces, which tests may change.
package im.zego.expressample.faceu.demo.faceunity;

import android.content.Context;

public class FURenderer implements OnFUControlListener {

    public interface OnTrackingStatusChangedListener {
        void onTrackingStatusChanged(int status);
    }

    /** Faces in front of the stand-in camera. */
    public static volatile int CAMERA_FACE_COUNT = 1;

    private static boolean initialized;

    private final Context context;
    private final int maxFaces;
    private final int inputTextureType;
    private final OnTrackingStatusChangedListener trackingListener;
    private volatile boolean surfaceCreated;
    private int lastTrackingStatus;

    private float skinDetect;
    private float heavyBlur;
    private float blurLevel;
    private float colorLevel;
    private float redLevel;
    private float eyeBright;
    private float toothWhiten;
    private float eyeEnlarge;
    private float cheekThinning;
    private float cheekNarrow;
    private float cheekV;
    private float cheekSmall;
    private float intensityChin;
    private float intensityForehead;
    private float intensityNose;
    private float intensityMouth;
    private String filterName;
    private float filterLevel;

    private FURenderer(Builder builder) {
        context = builder.context;
        maxFaces = builder.maxFaces;
        inputTextureType = builder.inputTextureType;
        trackingListener = builder.trackingListener;
    }

    /** Loads the (stand-in) face model once per process. */
    public static synchronized void initFURenderer(Context context) {
        // The context is ignored and only a flag is set, whereas the FaceUnity renderer's init
        // reads its face model and licence data through the context into its native library.
        initialized = true;
    }

    public void onSurfaceCreated() {
        surfaceCreated = true;
        notifyTrackingStatus();
    }

    public void onSurfaceDestroyed() {
        surfaceCreated = false;
        notifyTrackingStatus();
    }

    /** Faces tracked in the current frame; none while the surface is down. */
    public int getTrackedFaceCount() {
        // The count comes from CAMERA_FACE_COUNT clamped to 0..maxFaces rather than from
        // FaceUnity's native tracker analysing frames: for example, 3 faces with maxFaces 1 gives
        // 1, and a negative count gives 0.
        return surfaceCreated ? Math.max(0, Math.min(CAMERA_FACE_COUNT, maxFaces)) : 0;
    }

    private void notifyTrackingStatus() {
        int status = getTrackedFaceCount();
        if (status != lastTrackingStatus) {
            lastTrackingStatus = status;
            if (trackingListener != null) trackingListener.onTrackingStatusChanged(status);
        }
    }

    @Override
    public void onSkinDetectSelected(float isOpen) {
        skinDetect = isOpen;
    }

    @Override
    public void onHeavyBlurSelected(float isOpen) {
        heavyBlur = isOpen;
    }

    @Override
    public void onBlurLevelSelected(float level) {
        blurLevel = level;
    }

    @Override
    public void onColorLevelSelected(float level) {
        colorLevel = level;
    }

    @Override
    public void onRedLevelSelected(float level) {
        redLevel = level;
    }

    @Override
    public void onEyeBrightSelected(float level) {
        eyeBright = level;
    }

    @Override
    public void onToothWhitenSelected(float level) {
        toothWhiten = level;
    }

    @Override
    public void onEyeEnlargeSelected(float level) {
        eyeEnlarge = level;
    }

    @Override
    public void onCheekThinningSelected(float level) {
        cheekThinning = level;
    }

    @Override
    public void onCheekNarrowSelected(float level) {
        cheekNarrow = level;
    }

    @Override
    public void onCheekVSelected(float level) {
        cheekV = level;
    }

    @Override
    public void onCheekSmallSelected(float level) {
        cheekSmall = level;
    }

    @Override
    public void onIntensityChinSelected(float level) {
        intensityChin = level;
    }

    @Override
    public void onIntensityForeheadSelected(float level) {
        intensityForehead = level;
    }

    @Override
    public void onIntensityNoseSelected(float level) {
        intensityNose = level;
    }

    @Override
    public void onIntensityMouthSelected(float level) {
        intensityMouth = level;
    }

    @Override
    public void onFilterNameSelected(String filterName) {
        this.filterName = filterName;
    }

    @Override
    public void onFilterLevelSelected(float level) {
        filterLevel = level;
    }

    public static class Builder {
        private final Context context;
        private int maxFaces = 1;
        private int inputTextureType;
        private OnTrackingStatusChangedListener trackingListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder maxFaces(int maxFaces) {
            this.maxFaces = maxFaces;
            return this;
        }

        public Builder inputTextureType(int textureType) {
            this.inputTextureType = textureType;
            return this;
        }

        public Builder setOnTrackingStatusChangedListener(OnTrackingStatusChangedListener listener) {
            this.trackingListener = listener;
            return this;
        }

        public FURenderer build() {
            return new FURenderer(this);
        }
    }
}
