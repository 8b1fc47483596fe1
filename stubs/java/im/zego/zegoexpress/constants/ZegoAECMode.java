// Stand-in for the Zego Express SDK (not served by any registry): echo cancellation mode.
package im.zego.zegoexpress.constants;

/**
 * Only SOFT exists here; the SDK also has AGGRESSIVE and MEDIUM.
 */
public enum ZegoAECMode {
    SOFT
}
