/*
 * Parses JSON command strings by their method field and applies them to StreamController. A
 * peerMessage carrying call info is processed only if its serverTime is newer than the shared
 * statusVersion; without call info, its action either hides a camera preview or prepends a like
 * entry. A mute command changes the published stream only during a connected call and only if it
 * was issued within the last 30 seconds. Any parsing or handling error is caught and printed
 * rather than thrown.
 */
package melnovio.tenacity.tas.content.stream

import melnovio.tenacity.tas.model.StreamStatus
import core.CombineSpan
import core.StreamSDK
import core.fromJson
import core.printInfo
import org.json.JSONObject

internal object StreamCmdListener : (String?) -> Unit {
    override fun invoke(originValue: String?) {
        originValue ?: return
        try {
            printInfo { "Stream process cmd originValue $originValue" }
            val json = JSONObject(originValue)
            // A missing method becomes an empty string, which matches no branch, so nothing
            // happens.
            val cmd = json.optString("method", "")
            printInfo { "Stream process cmd $cmd" }
            when (cmd) {
                "peerMessage" -> {
                    val data = json.optJSONObject("data")
                    val callInfoJson = data?.optJSONObject("callInfo")?.toString()
                    val status = fromJson(callInfoJson, StreamStatus::class.java)
                    // Missing data gives 0; e.g. serverTime 1000 against statusVersion 900 is
                    // applied and stored, while an equal 900 is dropped.
                    val serverTime = data?.optLong("serverTime") ?: 0L
                    if(status != null) {
                        if(serverTime > statusVersion) {
                            statusVersion = serverTime
                            StreamController.processStreamStatus(status)
                        }
                    } else {
                        when(data?.optString("action")) {
                            "hideStreamPreview" -> {
                                // An absent paramsHideId sets the value to an empty string.
                                StreamController.hideCameraUserId.value = data.optString("paramsHideId", "")
                            }
                            "like" -> {
                                val messageList = StreamController.messageDataList.value ?: emptyList()
                                val list = messageList.toMutableList()
                                val user = data.optJSONObject("user")
                                val name = user?.optString("nickName", "")

                                val span = CombineSpan()
                                span.add("${name}觉得很赞")
                                list.add(0, span)
                                StreamController.messageDataList.value = list
                            }
                        }
                    }
                }
                "app:1v1mute" -> {
                    if(StreamController.currentStatus?.callStatus != STREAM_STATUS_CONNECTED) return
                    // mute 静音标识 0 关 1 开
                    val data = json.optJSONObject("data") ?: return
                    val invokeTime = data.optLong("invokeTime", 0L)
                    // 超过30秒的 mute 消息过期无效
                    if(invokeTime > System.currentTimeMillis() - 30000) {
                        val mute = data.optInt("mute", -1)
                        val type = data.optString("type", "")
                        // mute 0 unmutes, 1 mutes, and any other or missing value passes null.
                        StreamSDK.mutePublishStream(type, when(mute) {
                            0 -> false
                            1 -> true
                            else -> null
                        })
                    }
                }
                "app:gift" -> {

                }
                "app:text" -> {

                }
                "app:forbiddenStream" -> {

                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
