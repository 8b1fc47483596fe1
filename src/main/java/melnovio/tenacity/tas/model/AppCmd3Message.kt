/*
 * Same layout as AppCmd2Message, but registered under the "app:transparent" tag, so each tag
 * string maps to its own class despite identical content. The byte-array constructor parses JSON
 * into content plus the base fields, and encode writes them back. The Parcel constructor and
 * CREATOR restore content from a parcel.
 */
package melnovio.tenacity.tas.model

import android.os.Parcel
import android.os.Parcelable
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import org.json.JSONObject

@MessageTag(value = "app:transparent", flag = MessageTag.STATUS)
class AppCmd3Message : MessageContent {

    val content: String?

    constructor(data: ByteArray) {
        val jsonObj = JSONObject(String(data))
        super.parseBaseJsonObject(jsonObj)
        // An absent content key becomes "", so only parcel-built instances can hold null.
        this.content = jsonObj.optString("content", "")
    }

    override fun encode(): ByteArray {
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
        // There is a single string, so the Parcel constructor reads it back with one readString.
        dest.writeString(content)
    }

    constructor(parcel: Parcel){
        this.content = parcel.readString()
    }

    override fun toString(): String {
        return "[content:" + this.content + "]"
    }

    companion object CREATOR : Parcelable.Creator<AppCmd3Message> {
        override fun createFromParcel(parcel: Parcel): AppCmd3Message {
            return AppCmd3Message(parcel)
        }

        override fun newArray(size: Int): Array<AppCmd3Message?> {
            return arrayOfNulls(size)
        }
    }
}
