// Stand-in for the RongCloud IM SDK (not served by any registry): one IM message, as stored by
// the in-process RongCoreClient. objectName comes from the content's @MessageTag.
package io.rong.imlib.model;

import io.rong.imlib.MessageTag;

public class Message {

    /**
     * The SDK's SentStatus also has DESTROYED and CANCELED; this stub stops at READ.
     */
    public enum SentStatus {
        SENDING, FAILED, SENT, RECEIVED, READ
    }

    public static class ReceivedStatus {
        private boolean read;

        public ReceivedStatus(boolean read) {
            this.read = read;
        }

        public boolean isRead() {
            return read;
        }

        public void setRead() {
            read = true;
        }

        @Override
        public String toString() {
            return "ReceivedStatus[read=" + read + "]";
        }
    }

    private Conversation.ConversationType conversationType;
    private String targetId;
    private int messageId;
    private String senderUserId;
    private long sentTime;
    private SentStatus sentStatus;
    private ReceivedStatus receivedStatus = new ReceivedStatus(false);
    private MessageContent content;
    private String extra;

    public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
        Message message = new Message();
        message.targetId = targetId;
        message.conversationType = type;
        message.content = content;
        return message;
    }

    /** A copy as a store query hands it out: same content, its own status fields. */
    public Message copy() {
        Message copy = obtain(targetId, conversationType, content);
        copy.messageId = messageId;
        copy.senderUserId = senderUserId;
        copy.sentTime = sentTime;
        copy.sentStatus = sentStatus;
        copy.receivedStatus = new ReceivedStatus(receivedStatus.isRead());
        copy.extra = extra;
        return copy;
    }

    public String getObjectName() {
        if (content == null) return null;
        MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
        return tag == null ? null : tag.value();
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public SentStatus getSentStatus() {
        return sentStatus;
    }

    public void setSentStatus(SentStatus sentStatus) {
        this.sentStatus = sentStatus;
    }

    public ReceivedStatus getReceivedStatus() {
        return receivedStatus;
    }

    public void setReceivedStatus(ReceivedStatus receivedStatus) {
        this.receivedStatus = receivedStatus;
    }

    public MessageContent getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "Message[id=" + messageId + ", objectName=" + getObjectName() + ", type=" + conversationType
                + ", targetId=" + targetId + ", sender=" + senderUserId + ", sentTime=" + sentTime
                + ", sentStatus=" + sentStatus + ", " + receivedStatus + ", content=" + content + "]";
    }
}
