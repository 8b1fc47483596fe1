// Stand-in for the FaceUnity beauty module of Zego's sample (not published anywhere): the custom
// video process handler that runs FURenderer on each captured frame. Here it brings the
// renderer's surface up when the engine starts capture and down when it stops.
package im.zego.expressample.faceu.demo.process;

import im.zego.expressample.faceu.demo.faceunity.FURenderer;
import im.zego.zegoexpress.callback.IZegoCustomVideoProcessHandler;
import im.zego.zegoexpress.constants.ZegoPublishChannel;

public class VideoFilterByProcess2 extends IZegoCustomVideoProcessHandler {
    private final FURenderer renderer;
    private boolean running;

    public VideoFilterByProcess2(FURenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onStart(ZegoPublishChannel channel) {
        running = true;
        renderer.onSurfaceCreated();
    }

    @Override
    public void onStop(ZegoPublishChannel channel) {
        stopAndDeAllocate();
    }

    public void stopAndDeAllocate() {
        if (running) {
            running = false;
            renderer.onSurfaceDestroyed();
        }
    }

    public int getTrackedFaceCount() {
        return running ? renderer.getTrackedFaceCount() : 0;
    }
}
