// Stand-in for the RongCloud IM SDK (not served by any registry): an in-process IM client. Its
// message store (ids, sent and received status), conversations (latest message, unread count),
// read receipts, joined chat rooms and online-status subscriptions are real state. Its service
// side is RongServer: connect() takes only a token RongServer issued, and messages published to
// the connected user arrive from there (those published while not connected, on connect), decoded
// by the registered content types. Result callbacks run on the main thread, as the SDK's do; the
// receive and status listeners run on the delivering thread.
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.SubscribeInfoEvent;
import io.rong.message.CommandMessage;
import io.rong.message.HQVoiceMessage;
import io.rong.message.ReadReceiptMessage;
import io.rong.message.TextMessage;

import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RongCoreClient {

    private static final RongCoreClient instance = new RongCoreClient();

    private String appKey;
    private IRongCoreListener.ConnectionStatusListener statusListener;
    private IRongCoreListener.OnReceiveMessageListener receiveListener;

    private ConnectionStatus status = ConnectionStatus.UNCONNECTED;
    /** Set by the first connect; the local store stays open after disconnect, as the SDK's does. */
    private String currentUserId;
    private int lastMessageId;
    /**
     * The store is held in memory only, so it is lost when the process ends. The SDK keeps each
     * user's messages in an on-device database.
     */
    private final Map<Integer, Message> messages = new LinkedHashMap<>();
    /** Per "type/targetId": the operation time; latest message and unread count come from the store. */
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /** Received messages counted as unread, until their conversation is cleared or they are deleted. */
    private final Set<Integer> unreadMessageIds = new LinkedHashSet<>();
    private final Map<String, Long> sentReadReceipts = new HashMap<>();
    private final Set<String> subscribedUserIds = new LinkedHashSet<>();
    private final Set<String> chatRooms = new LinkedHashSet<>();
    /** objectName -> content type, for decoding what the service delivers. */
    private static final Map<String, Class<? extends MessageContent>> types = new HashMap<>();

    static {
        registerMessageType(Arrays.asList(TextMessage.class, HQVoiceMessage.class, CommandMessage.class));
    }

    /** Runs a callback on the main thread. */
    private static void onMain(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Content types are decoded through their (byte[]) constructor. */
    public static void registerMessageType(List<Class<? extends MessageContent>> classes) {
        synchronized (instance) {
            for (Class<? extends MessageContent> type : classes) {
                types.put(type.getAnnotation(MessageTag.class).value(), type);
            }
        }
    }

    public static RongCoreClient getInstance() {
        return instance;
    }

    /**
     * context and enablePush are ignored and only the app key is kept, whereas the SDK uses
     * enablePush to set up push.
     */
    public static void init(Context context, String appKey, boolean enablePush) {
        if (appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("RongCoreClient.init: empty app key");
        }
        synchronized (instance) {
            instance.appKey = appKey;
        }
    }

    public static void setConnectionStatusListener(IRongCoreListener.ConnectionStatusListener listener) {
        synchronized (instance) {
            instance.statusListener = listener;
        }
    }

    public static void setOnReceiveMessageListener(IRongCoreListener.OnReceiveMessageListener listener) {
        synchronized (instance) {
            instance.receiveListener = listener;
        }
    }

    public static void connect(String token, int timeLimit, IRongCoreCallback.ConnectCallback callback) {
        // timeLimit is ignored because connect finishes at once here. The SDK gives up after that
        // many seconds and keeps retrying when the value is 0 or less.
        instance.connect(token, callback);
    }

    private synchronized void connect(String token, IRongCoreCallback.ConnectCallback callback) {
        if (appKey == null) {
            throw new IllegalStateException("RongCoreClient.init must be called before connect");
        }
        setStatus(ConnectionStatus.CONNECTING);
        String userId = token == null ? null : RongServer.userOf(token);
        if (userId == null) {
            setStatus(ConnectionStatus.TOKEN_INCORRECT);
            if (callback != null) onMain(() -> callback.onError(IRongCoreEnum.ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT));
            return;
        }
        if (!userId.equals(currentUserId)) {
            // Each user has a store of their own.
            messages.clear();
            conversations.clear();
            unreadMessageIds.clear();
            sentReadReceipts.clear();
            subscribedUserIds.clear();
        }
        currentUserId = userId;
        setStatus(ConnectionStatus.CONNECTED);
        if (callback != null) onMain(() -> callback.onSuccess(userId));
        List<RongServer.Published> queued = RongServer.take(userId);
        for (int i = 0; i < queued.size(); i++) {
            Message message = decode(queued.get(i));
            if (message != null) deliver(message, queued.size() - 1 - i);
        }
    }

    public synchronized void disconnect() {
        if (status == ConnectionStatus.UNCONNECTED || status == ConnectionStatus.SIGN_OUT) return;
        chatRooms.clear();
        setStatus(ConnectionStatus.SIGN_OUT);
    }

    public synchronized String getCurrentUserId() {
        return currentUserId;
    }

    private void setStatus(ConnectionStatus value) {
        status = value;
        if (statusListener != null) statusListener.onChanged(value);
    }

    /**
     * Called by RongServer: a message published to userId. False (the service keeps it) unless
     * this client is connected as userId. A private message from someone else belongs to the
     * conversation with its sender; a content type not registered is dropped.
     */
    synchronized boolean deliver(String userId, RongServer.Published published) {
        if (status != ConnectionStatus.CONNECTED || !userId.equals(currentUserId)) return false;
        Message message = decode(published);
        if (message != null) deliver(message, 0);
        return true;
    }

    private static Message decode(RongServer.Published published) {
        Class<? extends MessageContent> type = types.get(published.objectName);
        if (type == null) return null;
        MessageContent content;
        try {
            content = type.getConstructor(byte[].class).newInstance((Object) published.content.getBytes(StandardCharsets.UTF_8));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot decode " + published.objectName, e);
        }
        // Every message from RongServer becomes a private one here. The SDK also delivers group
        // and chat room messages, each under its own conversation type.
        Message message = Message.obtain(published.targetId, Conversation.ConversationType.PRIVATE, content);
        message.setSenderUserId(published.senderUserId);
        message.setSentTime(published.sentTime);
        return message;
    }

    private boolean deliver(Message message, int left) {
        Conversation.ConversationType type = message.getConversationType();
        if (type == Conversation.ConversationType.CHATROOM && !chatRooms.contains(message.getTargetId())) {
            return false;
        }
        boolean fromSelf = currentUserId.equals(message.getSenderUserId());
        if (type == Conversation.ConversationType.PRIVATE && !fromSelf) {
            message.setTargetId(message.getSenderUserId());
        }
        if (message.getTargetId() == null) {
            throw new IllegalArgumentException("receive: a message we sent needs its targetId");
        }
        if (message.getSentTime() == 0) message.setSentTime(System.currentTimeMillis());
        if (message.getSentStatus() == null) message.setSentStatus(Message.SentStatus.SENT);
        if (fromSelf) message.getReceivedStatus().setRead();
        MessageContent content = message.getContent();
        if (content instanceof ReadReceiptMessage && !fromSelf) {
            long readUntil = ((ReadReceiptMessage) content).getLastMessageSendTime();
            for (Message m : messages.values()) {
                if (belongsTo(m, type, message.getTargetId())
                        && currentUserId.equals(m.getSenderUserId())
                        && m.getSentStatus() == Message.SentStatus.SENT && m.getSentTime() <= readUntil) {
                    m.setSentStatus(Message.SentStatus.READ);
                }
            }
        }
        int flag = flagOf(content);
        if ((flag & MessageTag.ISPERSISTED) != 0) {
            store(message);
            // Only private conversations gain unread counts here, whereas the SDK also counts
            // unread messages in group conversations.
            if (!fromSelf && type == Conversation.ConversationType.PRIVATE
                    && (flag & MessageTag.ISCOUNTED) == MessageTag.ISCOUNTED) {
                unreadMessageIds.add(message.getMessageId());
            }
        }
        if (receiveListener != null) receiveListener.onReceived(message, left);
        return true;
    }

    private static int flagOf(MessageContent content) {
        MessageTag tag = content == null ? null : content.getClass().getAnnotation(MessageTag.class);
        return tag == null ? MessageTag.NONE : tag.flag();
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type + "/" + targetId;
    }

    /** Gives the message a fresh id, stores it and brings its conversation up to date. */
    private void store(Message message) {
        message.setMessageId(++lastMessageId);
        messages.put(message.getMessageId(), message);
        String key = key(message.getConversationType(), message.getTargetId());
        Conversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new Conversation();
            conversation.setConversationType(message.getConversationType());
            conversation.setTargetId(message.getTargetId());
            conversations.put(key, conversation);
        }
        conversation.setOperationTime(Math.max(conversation.getOperationTime(), message.getSentTime()));
    }

    private static boolean belongsTo(Message message, Conversation.ConversationType type, String targetId) {
        return message.getConversationType() == type && message.getTargetId().equals(targetId);
    }

    private int unreadCount(Conversation state) {
        int count = 0;
        for (int id : unreadMessageIds) {
            if (belongsTo(messages.get(id), state.getConversationType(), state.getTargetId())) count++;
        }
        return count;
    }

    /** A conversation as a query hands it out: a fresh object carrying a copy of its latest message. */
    private Conversation snapshot(Conversation state) {
        Conversation conversation = new Conversation();
        conversation.setConversationType(state.getConversationType());
        conversation.setTargetId(state.getTargetId());
        conversation.setUnreadMessageCount(unreadCount(state));
        conversation.setOperationTime(state.getOperationTime());
        List<Message> latest = history(state.getConversationType(), state.getTargetId(), -1, 1);
        conversation.setMessage(latest.isEmpty() ? null : latest.get(0));
        return conversation;
    }

    /** Copies of the stored messages of one conversation older than oldestMessageId (all when <= 0), newest first. */
    private List<Message> history(Conversation.ConversationType type, String targetId, int oldestMessageId, int count) {
        List<Message> result = new ArrayList<>();
        for (Message m : messages.values()) {
            if (belongsTo(m, type, targetId)
                    && (oldestMessageId <= 0 || m.getMessageId() < oldestMessageId)) {
                result.add(m.copy());
            }
        }
        result.sort(Comparator.comparingInt(Message::getMessageId).reversed());
        return new ArrayList<>(result.subList(0, Math.min(count, result.size())));
    }

    public synchronized void insertOutgoingMessage(Conversation.ConversationType type, String targetId,
            Message.SentStatus sentStatus, MessageContent content, long sentTime,
            IRongCoreCallback.ResultCallback<Message> callback) {
        if (currentUserId == null) {
            onMain(() -> callback.onError(IRongCoreEnum.CoreErrorCode.RC_NET_CHANNEL_INVALID));
            return;
        }
        if (targetId == null || content == null) {
            onMain(() -> callback.onError(IRongCoreEnum.CoreErrorCode.PARAMETER_ERROR));
            return;
        }
        Message message = Message.obtain(targetId, type, content);
        message.setSenderUserId(currentUserId);
        message.setSentStatus(sentStatus);
        message.setSentTime(sentTime);
        message.getReceivedStatus().setRead();
        store(message);
        onMain(() -> callback.onSuccess(message));
    }

    public synchronized void setMessageSentStatus(Message message, IRongCoreCallback.ResultCallback<Boolean> callback) {
        Message stored = messages.get(message.getMessageId());
        if (stored != null) stored.setSentStatus(message.getSentStatus());
        if (callback != null) onMain(() -> callback.onSuccess(stored != null));
    }

    public synchronized void setMessageReceivedStatus(int messageId, Message.ReceivedStatus receivedStatus,
            IRongCoreCallback.ResultCallback<Boolean> callback) {
        Message stored = messages.get(messageId);
        // Only the read flag is copied to the stored message. Other flags of receivedStatus, such
        // as listened, are dropped, while the SDK stores the whole status.
        if (stored != null && receivedStatus.isRead()) stored.getReceivedStatus().setRead();
        if (callback != null) onMain(() -> callback.onSuccess(stored != null));
    }

    public synchronized void deleteMessages(int[] messageIds, IRongCoreCallback.ResultCallback<Boolean> callback) {
        for (int id : messageIds) {
            messages.remove(id);
            unreadMessageIds.remove(id);
        }
        if (callback != null) onMain(() -> callback.onSuccess(true));
    }

    public synchronized void getHistoryMessages(Conversation.ConversationType type, String targetId,
            int oldestMessageId, int count, IRongCoreCallback.ResultCallback<List<Message>> callback) {
        List<Message> result = history(type, targetId, oldestMessageId, count);
        onMain(() -> callback.onSuccess(result));
    }

    public synchronized void getConversation(Conversation.ConversationType type, String targetId,
            IRongCoreCallback.ResultCallback<Conversation> callback) {
        Conversation state = conversations.get(key(type, targetId));
        Conversation result = state == null ? null : snapshot(state);
        onMain(() -> callback.onSuccess(result));
    }

    /** Conversations of the given types last operated before timeStamp (any time when <= 0), newest first. */
    public synchronized void getConversationListByPage(IRongCoreCallback.ResultCallback<List<Conversation>> callback,
            long timeStamp, int count, Conversation.ConversationType... types) {
        List<Conversation> result = new ArrayList<>();
        for (Conversation state : conversations.values()) {
            if ((types.length == 0 || Arrays.asList(types).contains(state.getConversationType()))
                    && (timeStamp <= 0 || state.getOperationTime() < timeStamp)) {
                result.add(snapshot(state));
            }
        }
        result.sort(Comparator.comparingLong(Conversation::getOperationTime).reversed());
        List<Conversation> page = new ArrayList<>(result.subList(0, Math.min(count, result.size())));
        onMain(() -> callback.onSuccess(page));
    }

    /** Removes the conversation from the list; its messages stay in the store. */
    public synchronized void removeConversation(Conversation.ConversationType type, String targetId,
            IRongCoreCallback.ResultCallback<Boolean> callback) {
        boolean removed = conversations.remove(key(type, targetId)) != null;
        if (callback != null) onMain(() -> callback.onSuccess(removed));
    }

    public synchronized void getTotalUnreadCount(IRongCoreCallback.ResultCallback<Integer> callback) {
        int total = 0;
        for (Conversation state : conversations.values()) {
            total += unreadCount(state);
        }
        int result = total;
        onMain(() -> callback.onSuccess(result));
    }

    /** Clears the conversation's unread count; the messages' own received status is left as it is. */
    public synchronized void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId,
            IRongCoreCallback.ResultCallback<Boolean> callback) {
        unreadMessageIds.removeIf(id -> belongsTo(messages.get(id), type, targetId));
        if (callback != null) onMain(() -> callback.onSuccess(true));
    }

    /** Tells targetId we have read their messages sent up to timestamp. */
    public synchronized void sendReadReceiptMessage(Conversation.ConversationType type, String targetId,
            long timestamp, IRongCoreCallback.OperationCallback callback) {
        if (status != ConnectionStatus.CONNECTED) {
            if (callback != null) onMain(() -> callback.onError(IRongCoreEnum.CoreErrorCode.RC_NET_CHANNEL_INVALID));
            return;
        }
        // The time is only recorded locally. The SDK sends a read receipt message to targetId, but
        // nothing is published to RongServer here.
        Long previous = sentReadReceipts.get(targetId);
        sentReadReceipts.put(targetId, previous == null ? timestamp : Math.max(previous, timestamp));
        if (callback != null) onMain(() -> callback.onSuccess());
    }

    /** Entry point of this stand-in: the latest read-receipt time sent to targetId, 0 when none. */
    public synchronized long getReadReceiptSentTime(String targetId) {
        Long time = sentReadReceipts.get(targetId);
        return time == null ? 0 : time;
    }

    public synchronized void subscribeEvent(List<String> userIds, IRongCoreCallback.SubscribeEventCallback<List<String>> callback) {
        if (status != ConnectionStatus.CONNECTED) {
            onMain(() -> callback.onError(IRongCoreEnum.CoreErrorCode.RC_NET_CHANNEL_INVALID.getCode(), userIds));
            return;
        }
        subscribedUserIds.addAll(userIds);
        onMain(() -> callback.onSuccess());
    }

    public synchronized void unSubscribeEvent(List<String> userIds, IRongCoreCallback.SubscribeEventCallback<List<String>> callback) {
        subscribedUserIds.removeAll(userIds);
        onMain(() -> callback.onSuccess());
    }

    /** One event for each subscribed user. */
    public synchronized void querySubscribeEvent(IRongCoreCallback.ResultCallback<List<SubscribeInfoEvent>> callback) {
        if (status != ConnectionStatus.CONNECTED) {
            onMain(() -> callback.onError(IRongCoreEnum.CoreErrorCode.RC_NET_CHANNEL_INVALID));
            return;
        }
        List<SubscribeInfoEvent> events = new ArrayList<>();
        for (String userId : subscribedUserIds) {
            events.add(new SubscribeInfoEvent(userId));
        }
        onMain(() -> callback.onSuccess(events));
    }

    /** Used by RongIMClient; false when not connected. */
    synchronized boolean joinChatRoom(String chatRoomId) {
        if (status != ConnectionStatus.CONNECTED) return false;
        chatRooms.add(chatRoomId);
        return true;
    }

    synchronized void quitChatRoom(String chatRoomId) {
        chatRooms.remove(chatRoomId);
    }
}
