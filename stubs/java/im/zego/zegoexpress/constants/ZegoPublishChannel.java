// Stand-in for the Zego Express SDK (not served by any registry): publish channel passed to the
// custom video process handler.
package im.zego.zegoexpress.constants;

/**
 * Only MAIN exists here; the SDK also has AUX and further channels.
 */
public enum ZegoPublishChannel {
    MAIN
}
