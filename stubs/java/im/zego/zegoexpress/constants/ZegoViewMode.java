// Stand-in for the Zego Express SDK (not served by any registry): how a canvas scales the video.
package im.zego.zegoexpress.constants;

public enum ZegoViewMode {
    /**
     * The SDK also has SCALE_TO_FILL, which is absent here.
     */
    ASPECT_FIT,
    ASPECT_FILL
}
