/*
 * Defines a RongCloud IM message content tagged "app:video", counted and persisted, holding a
 * video URL, its width and height, a local message id, and a notice string with a sign. It can be
 * built directly from a URL and size, decoded from JSON bytes, or restored from a Parcel. It is
 * written back through encode or writeToParcel, using the same keys and field order.
 */
package melnovio.tenacity.tas.model

import android.os.Parcel
import android.os.Parcelable

import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent

import org.json.JSONObject

@MessageTag(value = "app:video", flag = MessageTag.ISCOUNTED or MessageTag.ISPERSISTED)
class AppVideoMessage : MessageContent {
    val url: String?
    val width: Int?
    val height: Int?
    val localMsgId: Int?//本地消息id
    val noticeStr: String?
    val sign: String?

    constructor(url: String, width: Int, height: Int) : super() {
        // The fields not given here start as 0 or an empty string, the same values the JSON path
        // uses for absent keys.
        this.url = url
        this.width = width
        this.height = height
        this.localMsgId = 0
        this.noticeStr = ""
        this.sign = ""
    }

    constructor(data: ByteArray) : super() {
        val jsonObj = JSONObject(String(data))
        parseBaseJsonObject(jsonObj)
        url = jsonObj.optString("url", "")
        width = jsonObj.optInt("width", 0)
        height = jsonObj.optInt("height", 0)
        localMsgId = jsonObj.optInt("localMsgId", 0)
        noticeStr = jsonObj.optString("noticeStr", "")
        sign = jsonObj.optString("sign", "")
    }

    override fun encode(): ByteArray {
        // put drops a null url, noticeStr or sign from the JSON, and reading it back gives "".
        return baseJsonObject.put("url", url)
                .put("width", width)
                .put("height", height)
                .put("localMsgId", localMsgId)
                .put("noticeStr", noticeStr)
                .put("sign", sign).toString().toByteArray()
    }

    constructor(parcel: Parcel) {
        // Uses the same order as writeToParcel; the ints come back as 0 if they were null when
        // written.
        url = parcel.readString()
        width = parcel.readInt()
        height = parcel.readInt()
        localMsgId = parcel.readInt()
        noticeStr = parcel.readString()
        sign = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeInt(width ?: 0)
        dest.writeInt(height ?: 0)
        dest.writeInt(localMsgId ?: 0)
        dest.writeString(noticeStr)
        dest.writeString(sign)
    }

    override fun toString(): String {
        return "[url:" + url +
                ", width:" + width +
                ", height:" + height +
                ", localMsgId:" + localMsgId +
                ", noticeStr:" + noticeStr +
                ", sign:" + sign + "]"
    }

    companion object CREATOR : Parcelable.Creator<AppVideoMessage> {
        override fun createFromParcel(parcel: Parcel): AppVideoMessage {
            return AppVideoMessage(parcel)
        }

        override fun newArray(size: Int): Array<AppVideoMessage?> {
            return arrayOfNulls(size)
        }
    }
}
