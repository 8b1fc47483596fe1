/*
 * Creates outgoing private chat messages (text, voice, image, video) and stores each one locally
 * through RongCoreClient.insertOutgoingMessage with SENDING status and the current time. Only
 * after that insert succeeds does the stored Message, which now carries its local messageId, get
 * published to SignalSDK.receivedMessage and handed to a follow-up on Dispatchers.IO in appScope.
 * If the insert fails, the user only sees a tip and no follow-up runs. sendSayHelloMessage is
 * separate: it runs one request and brackets it with loadingSayHello updates on the main thread.
 */
package melnovio.tenacity.tas.content.chat

import androidx.lifecycle.MutableLiveData

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.AppImageMessage
import melnovio.tenacity.tas.model.AppVideoMessage
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

import core.Scope
import core.SignalSDK
import core.appScope
import core.parseToUri
import core.printInfo
import core.tip

import io.rong.imlib.IRongCoreCallback
import io.rong.imlib.IRongCoreEnum
import io.rong.imlib.RongCoreClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.HQVoiceMessage
import io.rong.message.TextMessage

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val extraTimeline: String = "timeline#"

const val extraPaddingTop: String = "paddingTop#"

/**
 * Set to true before the say-hello request and back to false on both success and failure. Every
 * write switches to Dispatchers.Main because LiveData.value may only be set on the main thread.
 */
val loadingSayHello = MutableLiveData<Boolean>()

fun sendTextMessage(userId: Int, content: String) {
    // Built only to produce the TextMessage content; the Message that gets stored and passed on is
    // the one returned to the callback.
    val message = Message.obtain(userId.toString(), Conversation.ConversationType.PRIVATE, TextMessage.obtain(content))
    RongCoreClient.getInstance().insertOutgoingMessage(
        Conversation.ConversationType.PRIVATE,
        userId.toString(),
        Message.SentStatus.SENDING,
        message.content,
        System.currentTimeMillis(),
        object : IRongCoreCallback.ResultCallback<Message>() {
            override fun onSuccess(t: Message?) {
                // A null result is dropped silently, with no tip, no publish and no follow-up.
                t?.let { message ->
                    val messageId = message.messageId
                    // Published before the network step, so observers receive the message while it
                    // is still SENDING.
                    SignalSDK.receivedMessage.value = message
                    Scope.launch(appScope, Dispatchers.IO) {
                        // messageId exists only after the local insert, which is why this call
                        // cannot start earlier.
                        sendTextMessageOnSuccess(userId, content, messageId, message)
                    }
                }
            }

            override fun onError(errorCode: IRongCoreEnum.CoreErrorCode) {
                // The local insert failed, so the message was never stored and nothing else
                // happens.
                tip("消息发送失败[${errorCode.code}#${errorCode.message}]")
            }
        }
    )
}

/**
 * Passing tip = false hides the server's description text, but loadingSayHello still goes true and
 * then false.
 */
fun sendSayHelloMessage(userId: Int, tip: Boolean = true) {
    Scope.launch(appScope, Dispatchers.IO) {
        withContext(Dispatchers.Main) {
            loadingSayHello.value = true
        }
        processRequest {
            requestSayHello(userId)
        }.onSuccess { response ->
            if (tip) {
                (response as? Map<*, *>)?.get("description")?.toString()?.let {
                    tip(it)
                }
            }
            withContext(Dispatchers.Main) {
                loadingSayHello.value = false
            }
        }.onFailure { _ ->
            withContext(Dispatchers.Main) {
                // Resetting here as well keeps a failed request from leaving the loading flag
                // stuck at true.
                loadingSayHello.value = false
            }
        }
    }
}

fun sendVoiceMessage(userId: Int, data: Pair<File, Int>) {
    val message = Message.obtain(
        userId.toString(),
        Conversation.ConversationType.PRIVATE,
        HQVoiceMessage.obtain(data.first.parseToUri(), data.second))
    RongCoreClient.getInstance().insertOutgoingMessage(
        Conversation.ConversationType.PRIVATE,
        userId.toString(),
        Message.SentStatus.SENDING,
        message.content,
        System.currentTimeMillis(),
        object : IRongCoreCallback.ResultCallback<Message>() {
            override fun onSuccess(t: Message?) {
                t?.let { message ->
                    val messageId = message.messageId
                    SignalSDK.receivedMessage.value = message
                    Scope.launch(appScope, Dispatchers.IO) {
                        sendVoiceMessageOnSuccess(data, userId, messageId, message)
                    }
                }
            }

            override fun onError(errorCode: IRongCoreEnum.CoreErrorCode) {
                tip("消息发送失败[${errorCode.code}#${errorCode.message}]")
            }
        }
    )
}

fun sendImageMessage(userId: Int, imageUrl: String?, width: Int?, height: Int?) {
    // Invalid input returns silently, before anything is stored or shown.
    if (imageUrl.isNullOrEmpty()) return
    if (width == null) return
    if (height == null) return
    val content = AppImageMessage(imageUrl, width, height)
    val message = Message.obtain(userId.toString(), Conversation.ConversationType.PRIVATE, content)
    RongCoreClient.getInstance().insertOutgoingMessage(
        Conversation.ConversationType.PRIVATE,
        userId.toString(),
        Message.SentStatus.SENDING,
        message.content,
        System.currentTimeMillis(),
        object : IRongCoreCallback.ResultCallback<Message>() {
            override fun onSuccess(t: Message?) {
                t?.let { message ->
                    val messageId = message.messageId
                    SignalSDK.receivedMessage.value = message
                    Scope.launch(appScope, Dispatchers.IO) {
                        processRequest {
                            // The payload joins the URL, width and height with '#', so "a.jpg",
                            // 640, 480 becomes "a.jpg#640#480". The local messageId links the
                            // server call to the stored record.
                            api.chatSendMessage(userId, 1, "$imageUrl#$width#$height", messageId).onSuccess {

                            }.onFailure {
                                // mark the local message as failed and refresh it
                                message.sentStatus = Message.SentStatus.FAILED
                                // sentStatus is already FAILED on the in-memory object, so the
                                // republished message shows FAILED even if persisting the status
                                // errors.
                                RongCoreClient.getInstance().setMessageSentStatus(message, object : IRongCoreCallback.ResultCallback<Boolean>() {
                                    override fun onSuccess(t: Boolean?) {
                                        printInfo { "Signals sendImageMessage setMessageSentStatus onSuccess ${message.messageId} $t" }
                                        // Republishing in both callbacks lets observers refresh
                                        // the message whatever the outcome of the status update.
                                        SignalSDK.receivedMessage.value = message
                                    }

                                    override fun onError(e: IRongCoreEnum.CoreErrorCode) {
                                        printInfo { "Signals sendImageMessage setMessageSentStatus onError ${message.messageId} $e" }
                                        SignalSDK.receivedMessage.value = message
                                    }
                                })
                            }
                        }
                    }
                }
            }

            override fun onError(errorCode: IRongCoreEnum.CoreErrorCode) {
                tip("消息发送失败[${errorCode.code}#${errorCode.message}]")
            }
        }
    )
}

fun sendVideoMessage(userId: Int, videoUrl: String?, width: Int?, height: Int?) {
    // Logs the raw arguments before validation, so calls that are rejected still appear in the
    // log.
    printInfo { "abcd sendVideoMessage userId $userId $videoUrl $width $height" }
    if (videoUrl.isNullOrEmpty()) return
    if (width == null) return
    if (height == null) return
    val content = AppVideoMessage(videoUrl, width, height)
    val message = Message.obtain(userId.toString(), Conversation.ConversationType.PRIVATE, content)
    RongCoreClient.getInstance().insertOutgoingMessage(
        Conversation.ConversationType.PRIVATE,
        userId.toString(),
        Message.SentStatus.SENDING,
        message.content,
        System.currentTimeMillis(),
        object : IRongCoreCallback.ResultCallback<Message>() {
            override fun onSuccess(t: Message?) {
                t?.let { message ->
                    val messageId = message.messageId
                    SignalSDK.receivedMessage.value = message
                    Scope.launch(appScope, Dispatchers.IO) {
                        // videoUrl, width and height are non-null here because of the early
                        // returns above.
                        sendVideoMessageOnSuccess(userId, videoUrl, width, height, messageId, message)
                    }
                }
            }

            override fun onError(errorCode: IRongCoreEnum.CoreErrorCode) {
                tip("消息发送失败[${errorCode.code}#${errorCode.message}]")
            }
        }
    )
}
