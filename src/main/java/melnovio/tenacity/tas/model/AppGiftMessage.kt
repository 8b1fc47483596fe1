/*
 * Carries a gift event as a custom Rong IM message that can be turned into JSON bytes, into a
 * Parcel, or into text for logs. The byte constructor and encode mirror each other over the same
 * thirteen keys. The Parcel constructor and writeToParcel mirror each other over the same field
 * order. A new field must be added to all four, and in the same position for the Parcel pair.
 */
package melnovio.tenacity.tas.model

import android.os.Parcel
import android.os.Parcelable
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers the class under the type name "app:gift". The counted and persisted flags are combined
 * with a bitwise or.
 */
@MessageTag(value = "app:gift", flag = MessageTag.ISCOUNTED or MessageTag.ISPERSISTED)
class AppGiftMessage : MessageContent {

    /**
     * The fields are nullable, but none is null after the byte constructor, because missing keys
     * fall back to 0 or an empty string. After the Parcel constructor the Int fields are never
     * null, while the strings can be.
     */
    val giftId: Int?
    val giftImgUrl: String?
    val giftName: String?
    val giftAmount: Int?
    val srcUrl: String?
    val dynamicEffect: String?
    val senderId: Int?
    val receiverId: Int?
    val senderName: String?
    val receiverName: String?
    val localMsgId: Int?
    val noticeStr: String?
    val sign: String?

    @Throws(JSONException::class)
    constructor(data: ByteArray) {
        // Kotlin's String(ByteArray) and toByteArray() in encode both use UTF-8, so decoding
        // matches encoding. Malformed JSON throws JSONException here.
        val jsonObject = JSONObject(String(data))
        parseBaseJsonObject(jsonObject)

        // Without a default, optInt gives 0 for a missing key or a value it cannot convert. A
        // numeric string such as "12" becomes 12.
        giftId = jsonObject.optInt("giftId")
        giftImgUrl = jsonObject.optString("giftImgUrl", "")
        giftName = jsonObject.optString("giftName", "")
        giftAmount = jsonObject.optInt("giftAmount", 0)
        srcUrl = jsonObject.optString("srcUrl", "")
        dynamicEffect = jsonObject.optString("dynamicEffect", "")
        senderId = jsonObject.optInt("senderId")
        receiverId = jsonObject.optInt("receiverId")
        senderName = jsonObject.optString("senderName", "")
        receiverName = jsonObject.optString("receiverName", "")
        localMsgId = jsonObject.optInt("localMsgId")
        noticeStr = jsonObject.optString("noticeStr", "")
        sign = jsonObject.optString("sign", "")

    }

    override fun encode(): ByteArray {
        val jsonObject: JSONObject = getBaseJsonObject()
        jsonObject.put("giftId", giftId)
            .put("giftImgUrl", giftImgUrl)
            .put("giftName", giftName)
            .put("giftAmount", giftAmount)
            .put("srcUrl", srcUrl)
            .put("dynamicEffect", dynamicEffect)
            .put("senderId", senderId)
            .put("receiverId", receiverId)
            .put("senderName", senderName)
            .put("receiverName", receiverName)
            .put("localMsgId", localMsgId)
            .put("noticeStr", noticeStr)
            .put("sign", sign)

        // Starts from getBaseJsonObject so that the base fields and the gift keys share one
        // object, which the byte constructor hands back to parseBaseJsonObject. A null field is
        // passed to put as null, which drops the key, so it decodes as 0 or an empty string.
        return jsonObject.toString().toByteArray()
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them. A Parcel stores no keys, so
     * one mismatch shifts every later value.
     */
    constructor(parcel: Parcel) {
        giftId = parcel.readInt()
        giftImgUrl = parcel.readString()
        giftName = parcel.readString()
        giftAmount = parcel.readInt()
        srcUrl = parcel.readString()
        dynamicEffect = parcel.readString()
        senderId = parcel.readInt()
        receiverId = parcel.readInt()
        senderName = parcel.readString()
        receiverName = parcel.readString()
        localMsgId = parcel.readInt()
        noticeStr = parcel.readString()
        sign = parcel.readString()
    }

    /**
     * A null Int is written as 0 because writeInt needs a value, so a null id comes back as 0.
     * Null strings come back as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(giftId ?: 0)
        dest.writeString(giftImgUrl)
        dest.writeString(giftName)
        dest.writeInt(giftAmount ?: 0)
        dest.writeString(srcUrl)
        dest.writeString(dynamicEffect)
        dest.writeInt(senderId ?: 0)
        dest.writeInt(receiverId ?: 0)
        dest.writeString(senderName)
        dest.writeString(receiverName)
        dest.writeInt(localMsgId ?: 0)
        dest.writeString(noticeStr)
        dest.writeString(sign)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "[" +
                "giftId:" + giftId +
                ", giftImgUrl:" + giftImgUrl +
                ", giftName:" + giftName +
                ", giftAmount:" + giftAmount +
                ", srcUrl:" + srcUrl +
                ", dynamicEffect:" + dynamicEffect +
                ", senderId:" + senderId +
                ", receiverId:" + receiverId +
                ", senderName:" + senderName +
                ", receiverName:" + receiverName +
                ", localMsgId:" + localMsgId +
                ", noticeStr:" + noticeStr +
                ", sign:" + sign +
                "]"
    }

    /**
     * Named CREATOR so the class exposes the static CREATOR field that Android uses to rebuild
     * instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<AppGiftMessage> {
        override fun createFromParcel(parcel: Parcel): AppGiftMessage {
            return AppGiftMessage(parcel)
        }

        override fun newArray(size: Int): Array<AppGiftMessage?> {
            return arrayOfNulls(size)
        }
    }

}
