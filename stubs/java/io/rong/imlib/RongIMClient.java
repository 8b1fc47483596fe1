// Stand-in for the RongCloud IM SDK (not served by any registry): the older client entry point,
// here only for chat rooms. Joined rooms are kept by the in-process RongCoreClient, which
// delivers chat room messages only for rooms we are in.
package io.rong.imlib;

public class RongIMClient {

    private static final RongIMClient instance = new RongIMClient();

    public static RongIMClient getInstance() {
        return instance;
    }

    /**
     * The SDK's ErrorCode has many codes; this stub defines only this one.
     */
    public enum ErrorCode {
        RC_NET_CHANNEL_INVALID(30001, "not connected");

        private final int code;
        private final String message;

        ErrorCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getValue() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    /** Joining needs a connection; defMessageCount (history to fetch on joining) is not used. */
    public void joinChatRoom(String chatRoomId, int defMessageCount, OperationCallback callback) {
        if (RongCoreClient.getInstance().joinChatRoom(chatRoomId)) {
            if (callback != null) callback.onSuccess();
        } else if (callback != null) {
            callback.onError(ErrorCode.RC_NET_CHANNEL_INVALID);
        }
    }

    public void quitChatRoom(String chatRoomId, OperationCallback callback) {
        RongCoreClient.getInstance().quitChatRoom(chatRoomId);
        if (callback != null) callback.onSuccess();
    }
}
