// Stand-in for the Zego Express SDK (not served by any registry): custom video processing callbacks.
// The stand-in engine reports capture start and stop; it has no frames to hand over.
package im.zego.zegoexpress.callback;

import im.zego.zegoexpress.constants.ZegoPublishChannel;

public abstract class IZegoCustomVideoProcessHandler {
    public void onStart(ZegoPublishChannel channel) {
    }

    public void onStop(ZegoPublishChannel channel) {
    }
}
