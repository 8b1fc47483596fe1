// Stand-in for the Zego Express SDK (not served by any registry): engine event callbacks, delivered
// on the main thread. Only the one the app overrides.
package im.zego.zegoexpress.callback;

public abstract class IZegoEventHandler {
    public void onDebugError(int errorCode, String funcName, String info) {
    }
}
