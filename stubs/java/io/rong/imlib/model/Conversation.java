// Stand-in for the RongCloud IM SDK (not served by any registry): one conversation as the
// in-process RongCoreClient reports it (latest message, unread count, last operation time).
package io.rong.imlib.model;

public class Conversation {

    /**
     * This stub has only PRIVATE and CHATROOM; the SDK's enum also has other types such as GROUP
     * and SYSTEM.
     */
    public enum ConversationType {
        PRIVATE, CHATROOM
    }

    private ConversationType conversationType = ConversationType.PRIVATE;
    private String targetId;
    private String conversationTitle;
    private String portraitUrl;
    private Message message;
    private int unreadMessageCount;
    private long operationTime;

    public ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getConversationTitle() {
        return conversationTitle;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    /** The latest message; it also gives latestMessage, latestMessageId and sentTime. */
    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public MessageContent getLatestMessage() {
        return message == null ? null : message.getContent();
    }

    public int getLatestMessageId() {
        return message == null ? 0 : message.getMessageId();
    }

    public long getSentTime() {
        return message == null ? 0 : message.getSentTime();
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public long getOperationTime() {
        return operationTime;
    }

    public void setOperationTime(long operationTime) {
        this.operationTime = operationTime;
    }

    @Override
    public String toString() {
        return "Conversation[" + conversationType + " " + targetId + ", unread=" + unreadMessageCount
                + ", latest=" + getLatestMessageId() + ", operationTime=" + operationTime + "]";
    }
}
