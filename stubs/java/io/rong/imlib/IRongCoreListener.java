// Stand-in for the RongCloud IM SDK (not served by any registry): listeners for the connection
// status and for incoming messages of the in-process IM.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCoreListener {

    interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        enum ConnectionStatus {
            NETWORK_UNAVAILABLE,
            CONNECTED,
            CONNECTING,
            UNCONNECTED,
            KICKED_OFFLINE_BY_OTHER_CLIENT,
            TOKEN_INCORRECT,
            CONN_USER_BLOCKED,
            SIGN_OUT,
            SUSPEND,
            TIMEOUT,
            CONNECTION_STATUS_PROXY_UNAVAILABLE,
            USER_ABANDON
        }
    }

    interface OnReceiveMessageListener {
        /** left: how many queued messages follow this one. */
        boolean onReceived(Message message, int left);
    }
}
