// Stand-in for the Zego Express SDK (not served by any registry): mirror mode of preview and published stream.
package im.zego.zegoexpress.constants;

public enum ZegoVideoMirrorMode {
    /**
     * The SDK also has ONLY_PREVIEW_MIRROR and ONLY_PUBLISH_MIRROR, which are absent here.
     */
    BOTH_MIRROR,
    NO_MIRROR
}
