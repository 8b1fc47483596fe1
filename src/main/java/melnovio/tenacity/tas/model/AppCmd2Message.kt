/*
 * Status-flagged chat message holding one text field, content, under the "app:translucent" tag.
 * The byte-array constructor decodes JSON, and encode writes it back on top of the superclass base
 * object. writeToParcel, the Parcel constructor and CREATOR handle parcelling.
 */
package melnovio.tenacity.tas.model

import android.os.Parcel
import android.os.Parcelable
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import org.json.JSONObject

/**
 * STATUS, unlike AppCallMessage, which is counted and persisted.
 */
@MessageTag(value = "app:translucent", flag = MessageTag.STATUS)
class AppCmd2Message : MessageContent {

    val content: String?

    constructor(data: ByteArray) {
        val jsonObj = JSONObject(String(data))
        super.parseBaseJsonObject(jsonObj)
        // A missing key decodes as "" rather than null.
        this.content = jsonObj.optString("content", "")
    }

    override fun encode(): ByteArray {
        // A null content hits put's Object overload, which drops the key.
        val jsonString = super.getBaseJsonObject()
            .put("content", content)
            .toString()
        return jsonString.toByteArray()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * 将类的数据写入外部提供的 Parcel 中。
     *
     * @param dest 对象被写入的 Parcel。
     * @param flags 对象如何被写入的附加标志。<br></br>
     * 可能为 0 或 PARCELABLE_WRITE_RETURN_VALUE。
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(content)
    }

    constructor(parcel: Parcel){
        // Yields null when writeToParcel wrote a null content.
        this.content = parcel.readString()
    }

    override fun toString(): String {
        return "[content:" + this.content + "]"
    }

    companion object CREATOR : Parcelable.Creator<AppCmd2Message> {
        override fun createFromParcel(parcel: Parcel): AppCmd2Message {
            return AppCmd2Message(parcel)
        }

        override fun newArray(size: Int): Array<AppCmd2Message?> {
            return arrayOfNulls(size)
        }
    }
}
