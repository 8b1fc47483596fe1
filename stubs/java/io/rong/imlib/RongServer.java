// Stand-in for the RongCloud IM service (not served by any registry): the cloud side that the SDK
// connects to and that an app's backend reaches through the service's server API. It issues one
// token per user and keeps what is published to a user until that user's client connects; the
// in-process RongCoreClient is the one client, connected as one user at a time. It shares the
// client's lock.
package io.rong.imlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RongServer {

    /** A published message as the service carries it: the content's objectName and JSON text. */
    public static final class Published {
        public final String senderUserId;
        public final String targetId;
        public final String objectName;
        public final String content;
        public final long sentTime = System.currentTimeMillis();

        Published(String senderUserId, String targetId, String objectName, String content) {
            this.senderUserId = senderUserId;
            this.targetId = targetId;
            this.objectName = objectName;
            this.content = content;
        }
    }

    /** token -> user id; a user's earlier token is removed when a new one is issued. */
    private static final Map<String, String> tokens = new HashMap<>();
    /** user id -> messages published to that user and not yet delivered to a client. */
    private static final Map<String, List<Published>> undelivered = new HashMap<>();

    private static final Object lock = RongCoreClient.getInstance();

    private RongServer() {
    }

    /** Server API user/getToken: a new token for userId; the user's earlier token stops working. */
    public static String getToken(String userId) {
        synchronized (lock) {
            tokens.values().remove(userId);
            String token = userId + "@" + java.util.UUID.randomUUID();
            tokens.put(token, userId);
            return token;
        }
    }

    /** The user the token was issued to, or null. */
    static String userOf(String token) {
        synchronized (lock) {
            return tokens.get(token);
        }
    }

    /**
     * Server API message/private/publish: content (objectName, JSON text) from fromUserId to
     * toUserId; with includeSender the sender's own client gets it too.
     */
    public static void publishPrivate(String fromUserId, String toUserId, String objectName, String content,
            boolean includeSender) {
        synchronized (lock) {
            Published message = new Published(fromUserId, toUserId, objectName, content);
            post(toUserId, message);
            if (includeSender) post(fromUserId, message);
        }
    }

    private static void post(String userId, Published message) {
        if (!RongCoreClient.getInstance().deliver(userId, message)) {
            undelivered.computeIfAbsent(userId, k -> new ArrayList<>()).add(message);
        }
    }

    /** Entry point of this stand-in: what was published to userId and not yet delivered, oldest first. */
    public static List<Published> undelivered(String userId) {
        synchronized (lock) {
            List<Published> list = undelivered.get(userId);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    /** Hands userId's waiting messages to its client, which has just connected. */
    static List<Published> take(String userId) {
        synchronized (lock) {
            List<Published> list = undelivered.remove(userId);
            return list == null ? new ArrayList<>() : list;
        }
    }
}
