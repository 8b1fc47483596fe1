// Stand-in for the Zego Express SDK (not served by any registry): buffer type of custom video processing.
package im.zego.zegoexpress.constants;

public enum ZegoVideoBufferType {
    /**
     * Only this type exists here; the SDK has others, such as RAW_DATA.
     */
    GL_TEXTURE_2D
}
