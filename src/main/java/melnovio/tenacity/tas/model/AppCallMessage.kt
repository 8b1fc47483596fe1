/*
 * Custom chat message carrying call details, sent under the "app:vvcall" tag. The byte-array
 * constructor decodes the JSON body that encode produces and fills the shared base fields through
 * the superclass. It defaults each missing key to 0 or an empty string. writeToParcel and the
 * Parcel constructor form a separate, positional format. The CREATOR companion uses that format to
 * rebuild instances.
 */
package melnovio.tenacity.tas.model

import android.os.Parcel
import android.os.Parcelable
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import org.json.JSONObject

/**
 * The flags are bit masks OR-ed together: counted and persisted, unlike the status-flagged command
 * messages.
 */
@MessageTag(value = "app:vvcall", flag = MessageTag.ISCOUNTED or MessageTag.ISPERSISTED)
class AppCallMessage : MessageContent {

    /**
     * Declared nullable, yet both constructors always assign numbers; only the two strings can end
     * up null, and only when read from a parcel.
     */
    val callId: Int?

    val callType: Int?

    val duration: Int?

    val senderMemberId: Int?

    val memberId: Int?

    val toMemberId: Int?

    val closeReason: Int?

    val violationClose: Int?

    val serverTime: Long?

    val receiveDelete: Int?

    val noticeStr: String?

    val sign: String?

    constructor(data: ByteArray) {
        // Kotlin's String(ByteArray) decodes UTF-8, matching toByteArray in encode; malformed JSON
        // throws JSONException here.
        val jsonObj = JSONObject(String(data))
        // Fills the base fields first, so that getBaseJsonObject in encode can write them back
        // out.
        super.parseBaseJsonObject(jsonObj)
        // A missing key yields 0, so a sent 0 and an absent key cannot be told apart.
        this.callId = jsonObj.optInt("callId", 0)
        this.callType = jsonObj.optInt("callType", 0)
        this.duration = jsonObj.optInt("duration", 0)
        this.senderMemberId = jsonObj.optInt("senderMemberId", 0)
        this.memberId = jsonObj.optInt("memberId", 0)
        this.toMemberId = jsonObj.optInt("toMemberId", 0)
        this.closeReason = jsonObj.optInt("closeReason", 0)
        this.violationClose = jsonObj.optInt("violationClose", 0)
        this.serverTime = jsonObj.optLong("serverTime", 0)
        this.receiveDelete = jsonObj.optInt("receiveDelete", 0)
        this.noticeStr = jsonObj.optString("noticeStr", "")
        this.sign = jsonObj.optString("sign", "")
    }

    override fun encode(): ByteArray {
        // A null property goes to put's Object overload, which removes the key; a null callId is
        // omitted and later decodes as 0.
        val jsonString = super.getBaseJsonObject()
            .put("callId", callId)
            .put("callType", callType)
            .put("duration", duration)
            .put("senderMemberId", senderMemberId)
            .put("memberId", memberId)
            .put("toMemberId", toMemberId)
            .put("closeReason", closeReason)
            .put("violationClose", violationClose)
            .put("serverTime", serverTime)
            .put("receiveDelete", receiveDelete)
            .put("noticeStr", noticeStr)
            .put("sign", sign)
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
        // writeInt takes a primitive, so nulls are written as 0; this write order must match the
        // read order in the Parcel constructor exactly.
        dest.writeInt(this.callId ?: 0)
        dest.writeInt(this.callType ?: 0)
        dest.writeInt(this.duration ?: 0)
        dest.writeInt(this.senderMemberId ?: 0)
        dest.writeInt(this.memberId ?: 0)
        dest.writeInt(this.toMemberId ?: 0)
        dest.writeInt(this.closeReason ?: 0)
        dest.writeInt(this.violationClose ?: 0)
        dest.writeLong(this.serverTime ?: 0)
        dest.writeInt(this.receiveDelete ?: 0)
        // writeString accepts null, and readString later returns it as null.
        dest.writeString(noticeStr)
        dest.writeString(sign)
    }

    constructor(parcel: Parcel){
        this.callId = parcel.readInt()
        this.callType = parcel.readInt()
        this.duration = parcel.readInt()
        this.senderMemberId = parcel.readInt()
        this.memberId = parcel.readInt()
        this.toMemberId = parcel.readInt()
        this.closeReason = parcel.readInt()
        this.violationClose = parcel.readInt()
        this.serverTime = parcel.readLong()
        this.receiveDelete =parcel.readInt()
        this.noticeStr = parcel.readString()
        this.sign = parcel.readString()
    }

    /**
     * Text for logging that lists the call fields only, without the base data.
     */
    override fun toString(): String {
        return "[callId:" + this.callId + ", callType:" + this.callType + ", duration:" + this.duration +
                ", senderMemberId:" + this.senderMemberId + ", memberId:" + this.memberId +
                ", toMemberId:" + this.toMemberId + ", closeReason:" + this.closeReason +
                ", violationClose:" + this.violationClose + ", serverTime:" + this.serverTime +
                ", receiveDelete:" + this.receiveDelete + ", noticeStr:" + this.noticeStr + ", sign:" + this.sign + "]"
    }

    /**
     * Named CREATOR so that Parcelable unparcelling finds it as the class's static creator field.
     */
    companion object CREATOR : Parcelable.Creator<AppCallMessage> {
        override fun createFromParcel(parcel: Parcel): AppCallMessage {
            return AppCallMessage(parcel)
        }

        override fun newArray(size: Int): Array<AppCallMessage?> {
            return arrayOfNulls(size)
        }
    }
}
