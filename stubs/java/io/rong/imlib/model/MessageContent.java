// Stand-in for the RongCloud IM SDK (not served by any registry): the base of every message
// content. A content type names itself with @MessageTag and encodes its fields as JSON bytes.
package io.rong.imlib.model;

import android.os.Parcelable;

import org.json.JSONObject;

public abstract class MessageContent implements Parcelable {

    public MessageContent() {
    }

    /** The fields every content shares; this stand-in adds none, so subclasses start from {}. */
    public JSONObject getBaseJsonObject() {
        // Always an empty object in this stub; the SDK adds shared fields, such as user info, when
        // they are set.
        return new JSONObject();
    }

    /** Reads the shared fields back; there are none in this stand-in. */
    protected void parseBaseJsonObject(JSONObject jsonObject) {
    }

    public abstract byte[] encode();
}
