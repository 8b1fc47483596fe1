// Stand-in for the RongCloud IM SDK (not served by any registry): the built-in voice message
// (a local recording, and the remote URL once the file is uploaded).
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:HQVCMsg", flag = MessageTag.ISCOUNTED)
public class HQVoiceMessage extends MessageContent {

    private Uri localPath;
    private Uri mediaUrl;
    private int duration;
    private String extra;

    private HQVoiceMessage() {
    }

    /** Decodes what encode() wrote (how a received message is read). */
    public HQVoiceMessage(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            String remoteUrl = json.optString("remoteUrl", null);
            mediaUrl = remoteUrl == null ? null : Uri.parse(remoteUrl);
            duration = json.optInt("duration");
            extra = json.optString("extra", null);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static HQVoiceMessage obtain(Uri localPath, int duration) {
        HQVoiceMessage message = new HQVoiceMessage();
        message.localPath = localPath;
        message.duration = duration;
        return message;
    }

    public Uri getLocalPath() {
        return localPath;
    }

    public Uri getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(Uri mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /** Length in seconds. */
    public int getDuration() {
        return duration;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public byte[] encode() {
        try {
            return getBaseJsonObject()
                    .put("remoteUrl", mediaUrl == null ? null : mediaUrl.toString())
                    .put("duration", duration)
                    .put("extra", extra)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Unlike the RongCloud SDK, whose message classes declare a Parcelable CREATOR, this stub
     * declares none, so these four values are written but never read back into a message.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localPath == null ? null : localPath.toString());
        dest.writeString(mediaUrl == null ? null : mediaUrl.toString());
        dest.writeInt(duration);
        dest.writeString(extra);
    }

    @Override
    public String toString() {
        return "HQVoiceMessage[" + (mediaUrl != null ? mediaUrl : localPath) + ", " + duration + "s, extra=" + extra + "]";
    }
}
