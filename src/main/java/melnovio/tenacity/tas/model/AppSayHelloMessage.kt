/*
 * Defines a RongCloud IM message content tagged "app:chatUp", counted and persisted, that carries
 * a sender's profile fields, cover details, chat text or voice length, and a notice string with a
 * sign. It travels two ways: as JSON bytes, through the byte-array constructor and encode, and as
 * an Android Parcel, through the Parcel constructor, writeToParcel and CREATOR. Each way must use
 * the same keys or the same field order on both sides, and missing or null values come back as 0
 * or an empty string.
 */
package melnovio.tenacity.tas.model

import android.os.Parcel
import android.os.Parcelable

import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent

import org.json.JSONObject

@MessageTag(value = "app:chatUp", flag = MessageTag.ISCOUNTED or MessageTag.ISPERSISTED)
class AppSayHelloMessage : MessageContent {
    val memberId: Int?
    val nickName: String?
    val profilePicture: String?
    val createTime: Long?
    val coverUrl: String?
    val coverType: Int?
    val chatContent: String?
    val chatType: Int?
    val voiceDuration: Int?
    val chatUpId: Int?
    val noticeStr: String?
    val sign: String?

    constructor(data: ByteArray) : super() {
        // The bytes are decoded with the platform default charset and handed to the base class's
        // parser before this class reads its own fields; malformed JSON makes JSONObject throw
        // here.
        val jsonObj = JSONObject(String(data))
        parseBaseJsonObject(jsonObj)
        // Every absent key falls back to 0 or "", so after decoding these fields are never null
        // even though their types allow it.
        memberId = jsonObj.optInt("memberId", 0)
        nickName = jsonObj.optString("nickName", "")
        profilePicture = jsonObj.optString("profilePicture", "")
        createTime = jsonObj.optLong("createTime", 0)
        coverUrl = jsonObj.optString("coverUrl", "")
        coverType = jsonObj.optInt("coverType", 0)
        chatContent = jsonObj.optString("chatContent", "")
        chatType = jsonObj.optInt("chatType", 0)
        voiceDuration = jsonObj.optInt("voiceDuration", 0)
        chatUpId = jsonObj.optInt("chatUpId", 0)
        noticeStr = jsonObj.optString("noticeStr", "")
        sign = jsonObj.optString("sign", "")
    }

    override fun encode(): ByteArray {
        // Starts from the inherited base JSON object and adds one key per field; put removes the
        // key for a null field, so decoding it later yields the 0 or "" default.
        return baseJsonObject.put("memberId", memberId)
                .put("nickName", nickName)
                .put("profilePicture", profilePicture)
                .put("createTime", createTime)
                .put("coverUrl", coverUrl)
                .put("coverType", coverType)
                .put("chatContent", chatContent)
                .put("chatType", chatType)
                .put("voiceDuration", voiceDuration)
                .put("chatUpId", chatUpId)
                .put("noticeStr", noticeStr)
                .put("sign", sign).toString().toByteArray()
    }

    constructor(parcel: Parcel) {
        // Reads must follow exactly the order writeToParcel writes; swapping two reads of the same
        // type would silently put values into the wrong fields.
        memberId = parcel.readInt()
        nickName = parcel.readString()
        profilePicture = parcel.readString()
        createTime = parcel.readLong()
        coverUrl = parcel.readString()
        coverType = parcel.readInt()
        chatContent = parcel.readString()
        chatType = parcel.readInt()
        voiceDuration = parcel.readInt()
        chatUpId = parcel.readInt()
        noticeStr = parcel.readString()
        sign = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Null numbers are written as 0 because Parcel ints and longs cannot hold null, so a null
        // memberId comes back as 0 after a round trip.
        dest.writeInt(memberId ?: 0)
        dest.writeString(nickName)
        dest.writeString(profilePicture)
        dest.writeLong(createTime ?: 0)
        dest.writeString(coverUrl)
        dest.writeInt(coverType ?: 0)
        dest.writeString(chatContent)
        dest.writeInt(chatType ?: 0)
        dest.writeInt(voiceDuration ?: 0)
        dest.writeInt(chatUpId ?: 0)
        dest.writeString(noticeStr)
        dest.writeString(sign)
    }

    override fun toString(): String {
        return "[memberId:" + memberId +
                ", nickName:" + nickName +
                ", profilePicture:" + profilePicture +
                ", createTime:" + createTime +
                ", coverUrl:" + coverUrl +
                ", coverType:" + coverType +
                ", chatContent:" + chatContent +
                ", chatType:" + chatType +
                ", voiceDuration:" + voiceDuration +
                ", chatUpId:" + chatUpId +
                ", noticeStr:" + noticeStr +
                ", sign:" + sign + "]"
    }

    /**
     * Android finds this object by the name CREATOR to rebuild instances from a Parcel and to
     * allocate typed arrays.
     */
    companion object CREATOR : Parcelable.Creator<AppSayHelloMessage> {
        override fun createFromParcel(parcel: Parcel): AppSayHelloMessage {
            return AppSayHelloMessage(parcel)
        }

        override fun newArray(size: Int): Array<AppSayHelloMessage?> {
            return arrayOfNulls(size)
        }
    }
}
