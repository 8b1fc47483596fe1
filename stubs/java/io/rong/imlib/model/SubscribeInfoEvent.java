// Stand-in for the RongCloud IM SDK (not served by any registry): one entry of the online-status
// subscription, as querySubscribeEvent reports it.
package io.rong.imlib.model;

public class SubscribeInfoEvent {

    private final String userId;

    public SubscribeInfoEvent(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "SubscribeInfoEvent[userId=" + userId + "]";
    }
}
