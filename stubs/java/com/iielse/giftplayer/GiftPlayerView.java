// Stand-in for the alpha-channel MP4 gift player com.iielse.giftplayer (no published package): a
// plain View that "plays" the file given to setVideoFromSD. A missing file is reported to the
// error listener at once; otherwise the end is reported after the video's duration (from its
// metadata, PLAY_MILLIS when unknown). No frames are drawn.
package com.iielse.giftplayer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class GiftPlayerView extends View {

    public static final long PLAY_MILLIS = 1000L;

    public static class GiftRenderer {
        public enum AlphaMode {
            LeftColorRightAlpha
        }
    }

    public interface OnVideoEndedListener {
        void onVideoEnded();
    }

    private int scaleType;
    private GiftRenderer.AlphaMode alphaMode = GiftRenderer.AlphaMode.LeftColorRightAlpha;
    private OnVideoEndedListener onVideoEndedListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    private final Runnable ended = () -> {
        if (onVideoEndedListener != null) onVideoEndedListener.onVideoEnded();
    };

    private final Runnable failed = () -> {
        if (onErrorListener != null) {
            onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    };

    public GiftPlayerView(Context context) {
        super(context);
    }

    public GiftPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    public void setAlphaMode(GiftRenderer.AlphaMode alphaMode) {
        this.alphaMode = alphaMode;
    }

    /** Starts playing the file; the listeners set right after this call are the ones told. */
    public void setVideoFromSD(String path) {
        stop();
        if (path == null || !new File(path).isFile()) {
            post(failed);
        } else {
            postDelayed(ended, durationOf(path));
        }
    }

    public void setOnVideoEndedListener(OnVideoEndedListener listener) {
        onVideoEndedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** Stops playing; nothing more is reported for the current video. */
    public void release() {
        stop();
    }

    private void stop() {
        removeCallbacks(ended);
        removeCallbacks(failed);
    }

    private static long durationOf(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long millis = duration == null ? 0 : Long.parseLong(duration);
            return millis > 0 ? millis : PLAY_MILLIS;
        } catch (RuntimeException e) {
            return PLAY_MILLIS;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
