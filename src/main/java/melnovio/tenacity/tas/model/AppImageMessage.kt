/*
 * Carries an image URL with its width and height as a custom Rong IM message. It is either built
 * locally from those three values or rebuilt from JSON bytes or a Parcel. encode and the byte
 * constructor mirror each other over six keys. writeToParcel and the Parcel constructor mirror
 * each other over field order.
 */
package melnovio.tenacity.tas.model

import android.os.Parcel
import android.os.Parcelable
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import org.json.JSONException
import org.json.JSONObject

/**
 * Registered as "app:img" with the counted and persisted flags.
 */
@MessageTag(value = "app:img", flag = MessageTag.ISCOUNTED or MessageTag.ISPERSISTED)
class AppImageMessage : MessageContent {
    val url: String?
    val width: Int?
    val height: Int?
    val localMsgId: Int?
    val noticeStr: String?
    val sign: String?

    constructor(url: String, width: Int, height: Int) {
        this.url = url
        this.width = width
        this.height = height
        // A locally built message starts with the same values the byte constructor uses for
        // missing keys: 0 and empty strings.
        localMsgId = 0
        noticeStr = ""
        sign = ""
    }

    @Throws(JSONException::class)
    constructor(data: ByteArray) {
        // Both sides use UTF-8, and invalid JSON throws JSONException. A missing or non-numeric
        // width or height becomes 0, so such input yields a 0 x 0 image.
        val jsonObject = JSONObject(String(data))
        parseBaseJsonObject(jsonObject)

        url = jsonObject.optString("url", "")
        width = jsonObject.optInt("width", 0)
        height = jsonObject.optInt("height", 0)
        localMsgId = jsonObject.optInt("localMsgId")
        noticeStr = jsonObject.optString("noticeStr", "")
        sign = jsonObject.optString("sign", "")

    }

    /**
     * Null fields are passed to put as null, which drops their keys, so after decoding they come
     * back as 0 or an empty string.
     */
    override fun encode(): ByteArray {
        val jsonObject: JSONObject = getBaseJsonObject()
        jsonObject.put("url", url)
            .put("width", width)
            .put("height", height)
            .put("localMsgId", localMsgId)
            .put("noticeStr", noticeStr)
            .put("sign", sign)

        return jsonObject.toString().toByteArray()
    }

    /**
     * The field order must match writeToParcel exactly, because the Parcel holds the values
     * without keys.
     */
    constructor(parcel: Parcel) {
        url = parcel.readString()
        width = parcel.readInt()
        height = parcel.readInt()
        localMsgId = parcel.readInt()
        noticeStr = parcel.readString()
        sign = parcel.readString()
    }

    /**
     * Null Ints are written as 0, since writeInt needs a value. Null strings are written and read
     * back as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeInt(width ?: 0)
        dest.writeInt(height ?: 0)
        dest.writeInt(localMsgId ?: 0)
        dest.writeString(noticeStr)
        dest.writeString(sign)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "[" +
                "url:" + url +
                ", width:" + width +
                ", height:" + height +
                ", localMsgId:" + localMsgId +
                ", noticeStr:" + noticeStr +
                ", sign:" + sign +
                "]"
    }

    companion object CREATOR : Parcelable.Creator<AppImageMessage> {
        override fun createFromParcel(parcel: Parcel): AppImageMessage {
            return AppImageMessage(parcel)
        }

        override fun newArray(size: Int): Array<AppImageMessage?> {
            return arrayOfNulls(size)
        }
    }

}
