// Stand-in for the RongCloud IM SDK (not served by any registry): the read receipt of a private
// chat. Receiving one marks our messages sent up to lastMessageSendTime as READ.
package io.rong.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;

@MessageTag(value = "RC:ReadNtf", flag = MessageTag.STATUS)
public class ReadReceiptMessage extends MessageContent {

    private final long lastMessageSendTime;

    public ReadReceiptMessage(long lastMessageSendTime) {
        this.lastMessageSendTime = lastMessageSendTime;
    }

    public long getLastMessageSendTime() {
        return lastMessageSendTime;
    }

    @Override
    public byte[] encode() {
        try {
            return getBaseJsonObject().put("lastMessageSendTime", lastMessageSendTime).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(lastMessageSendTime);
    }

    @Override
    public String toString() {
        return "ReadReceiptMessage[" + lastMessageSendTime + "]";
    }
}
