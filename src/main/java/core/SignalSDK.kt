package core

import melnovio.tenacity.tas.content.conversation.updateConversationByMessage
import melnovio.tenacity.tas.content.stream.displayMessageNotifier
import melnovio.tenacity.tas.model.AppCmd2Message
import melnovio.tenacity.tas.model.AppCmd3Message

import io.rong.imlib.RongCoreClient
import io.rong.imlib.model.Message
import io.rong.message.CommandMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.lifecycle.MutableLiveData
import melnovio.tenacity.tas.model.AppCallMessage
import melnovio.tenacity.tas.model.AppGiftMessage
import melnovio.tenacity.tas.model.AppImageMessage
import melnovio.tenacity.tas.model.AppSayHelloMessage
import melnovio.tenacity.tas.model.AppVideoMessage
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.selfId
import io.rong.imlib.IRongCoreCallback
import io.rong.imlib.IRongCoreEnum
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.MessageContent
import io.rong.imlib.model.SubscribeInfoEvent
import io.rong.message.HQVoiceMessage
import io.rong.message.TextMessage
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.resume

internal fun dispatchSignalMessage(message: Message) {
    when (val messageContent = message.content) {

        is CommandMessage, is AppCmd2Message, is AppCmd3Message -> {
            // Command messages are consumed here and never reach the message stream or
            // conversation list.
            appScope.launch(Dispatchers.Main) {
                val content = when (messageContent) {
                    is CommandMessage -> {
                        messageContent.data
                    }

                    is AppCmd2Message -> {
                        messageContent.content
                    }

                    is AppCmd3Message -> {
                        messageContent.content
                    }

                    else -> {
                        null
                    }
                }

                printInfo { "processSignalMessage CommandMessage $content" }
                if (!content.isNullOrEmpty()) {
                    SignalSDK.receivedCmdMessage.value = content
                    // Cleared right after so the command is not left as the current value and a
                    // repeat of the same text counts as a change.
                    SignalSDK.receivedCmdMessage.value = null
                }
                // Deleted from local storage after dispatch, including commands with empty
                // content.
                RongCoreClient.getInstance()
                    .deleteMessages(intArrayOf(message.messageId), null)
            }
        }

        else -> {
            // Ordinary messages are published, notified, applied to their conversation, then the
            // unread total is refreshed.
            appScope.launch(Dispatchers.Main) {
                printInfo { "processSignalMessage receivedMessage $message" }
                SignalSDK.receivedMessage.value = message
                displayMessageNotifier(message)
                updateConversationByMessage(message)
                SignalSDK.getTotalUnreadCount()
            }
        }
    }
}

/**
 * The app's one wrapper around the IM client: it connects with the user's IM token, checks the
 * signature of every incoming message before dispatching it, and publishes what the screens
 * observe. All conversations it reads are private chats.
 */
object SignalSDK {

    private const val connectTimeLimit = 10
    private const val conversationPageSize = 20

    /** Every message shown or sent: received ones, and our own as they are stored or fail. */
    val receivedMessage = MutableLiveData<Message?>()

    /** A command's text, set and cleared right away by dispatchSignalMessage. */
    val receivedCmdMessage = MutableLiveData<String?>()

    /** The answer to the latest queryOnlineStatus, paired with the user it was asked for. */
    val onlineStatus = MutableLiveData<Pair<Int, List<SubscribeInfoEvent>?>>()

    val connectionStatus = MutableLiveData<ConnectionStatus>()

    val totalUnreadCount = MutableLiveData<Int>()

    /** Gifts from others found unplayed in a chat's history, each set once and then cleared. */
    val historyGiftMessage = MutableLiveData<AppGiftMessage?>()

    private var subscribedUserId: String? = null

    private var initialized = false

    /**
     * The client is set up on the first connect, with the app key of the backend in use, and its
     * listeners publish on the main thread.
     */
    @Synchronized
    private fun initialize() {
        if (initialized) return
        val appKey = if (isReleaseApiRouting) native.signalAppKeyRelease() else native.signalAppKeyTest()
        RongCoreClient.init(appCtx, appKey, false)
        RongCoreClient.registerMessageType(
            listOf(
                AppImageMessage::class.java, AppVideoMessage::class.java, AppGiftMessage::class.java,
                AppCallMessage::class.java, AppSayHelloMessage::class.java, AppCmd2Message::class.java,
                AppCmd3Message::class.java,
            )
        )
        RongCoreClient.setConnectionStatusListener { status ->
            printInfo { "Signals connection status $status" }
            appScope.launch(Dispatchers.Main) {
                connectionStatus.value = status
            }
        }
        RongCoreClient.setOnReceiveMessageListener { message, _ ->
            onReceivedMessage(message)
            false
        }
        initialized = true
    }

    fun connect() {
        appScope.launch(Dispatchers.IO) {
            val token = requireSignalToken()
            if (token.isNullOrEmpty()) {
                printInfo { "Signals connect: no token" }
                return@launch
            }
            initialize()
            RongCoreClient.connect(token, connectTimeLimit, object : IRongCoreCallback.ConnectCallback() {
                override fun onSuccess(userId: String?) {
                    printInfo { "Signals connect onSuccess $userId" }
                    getTotalUnreadCount()
                }

                override fun onError(e: IRongCoreEnum.ConnectionErrorCode?) {
                    printInfo { "Signals connect onError $e" }
                }
            })
        }
    }

    fun disconnect() {
        subscribedUserId = null
        RongCoreClient.getInstance().disconnect()
    }

    /**
     * The IM token comes encrypted from the backend; null when the request fails or the token
     * cannot be decrypted.
     */
    private suspend fun requireSignalToken(): String? = suspendCancellableCoroutine { continuation ->
        appScope.launch(Dispatchers.IO) {
            processRequest {
                fetchSelfSignalTokenInfo()
            }.onSuccess {
                continuation.completeSelfSignalToken(it)
            }.onFailure {
                continuation.failSelfSignalToken(it)
            }
        }
    }

    /**
     * A message whose signature does not check out is deleted and goes no further. One we sent
     * ourselves comes back from the server carrying the id of its local SENDING copy, which is
     * deleted before the server's copy is dispatched.
     */
    private fun onReceivedMessage(message: Message) {
        val ok = when (val content = message.content) {
            is TextMessage -> {
                printInfo(TextMessageCheckLog(content))
                checkSignature(message, signedJson(content.extra))
            }

            is HQVoiceMessage -> {
                printInfo(HQVoiceMessageCheckLog(content))
                checkSignature(message, signedJson(content.extra))
            }

            is CommandMessage -> {
                printInfo(CommandMessageCheckLog(content))
                checkSignature(message, signedJson(content.data))
            }

            is AppGiftMessage -> {
                printInfo(AppGiftMessageCheckLog(message, content))
                checkSignature(message, content.noticeStr, content.sign)
            }

            is AppImageMessage -> {
                printInfo(AppImageMessageCheckLog(content))
                checkSignature(message, content.noticeStr, content.sign)
            }

            is AppSayHelloMessage -> {
                printInfo(AppSayHelloMessageCheckLog(content))
                checkSignature(message, content.noticeStr, content.sign)
            }

            is AppVideoMessage -> {
                printInfo(CustomVideoMessageCheckLog(content))
                checkSignature(message, content.noticeStr, content.sign)
            }

            else -> {
                printInfo(UnknownMessageCheckLog(message))
                true
            }
        }
        printInfo(ReceivedMessageCheckLog(message, ok))
        if (!ok) {
            printInfo(ReceivedMessageErrorLog(message))
            RongCoreClient.getInstance().deleteMessages(intArrayOf(message.messageId), null)
            return
        }
        val localMessageId = localMessageIdOf(message.content)
        if (message.senderUserId == selfId?.toString() && localMessageId != null && localMessageId > 0) {
            RongCoreClient.getInstance()
                .deleteMessages(intArrayOf(localMessageId), DeleteMessageCallback(message, localMessageId))
        } else {
            dispatchSignalMessage(message)
        }
    }

    /**
     * The built-in messages carry their signature (and the sender's local message id) as JSON in
     * extra, or in data for a command: {"noticeStr": ..., "sign": ..., "localMsgId": ...}.
     */
    private fun signedJson(text: String?): JSONObject? {
        if (text.isNullOrEmpty()) return null
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            null
        }
    }

    private fun checkSignature(message: Message, signed: JSONObject?): Boolean {
        signed ?: return false
        return checkSignature(message, signed.optString("noticeStr"), signed.optString("sign"))
    }

    /**
     * The signature binds sender and receiver. A message we sent, echoed back by the server, was
     * signed for its target.
     */
    private fun checkSignature(message: Message, noticeStr: String?, sign: String?): Boolean {
        val self = selfId?.toString()
        val receiverId = if (message.senderUserId == self) message.targetId else self
        return native.signalCheckMsg(noticeStr, sign, message.senderUserId, receiverId)
    }

    private fun localMessageIdOf(content: MessageContent?): Int? = when (content) {
        is AppGiftMessage -> content.localMsgId
        is AppImageMessage -> content.localMsgId
        is AppVideoMessage -> content.localMsgId
        is TextMessage -> signedJson(content.extra)?.optInt("localMsgId")
        is HQVoiceMessage -> signedJson(content.extra)?.optInt("localMsgId")
        else -> null
    }

    fun joinChatRoom(roomId: String) {
        RongIMClient.getInstance().joinChatRoom(roomId, -1, object : RongIMClient.OperationCallback() {
            override fun onSuccess() {
                printInfo { "Signals joinChatRoom onSuccess $roomId" }
            }

            override fun onError(errorCode: RongIMClient.ErrorCode?) {
                printInfo { "Signals joinChatRoom onError $roomId $errorCode" }
            }
        })
    }

    fun quitChatRoom(roomId: String) {
        RongIMClient.getInstance().quitChatRoom(roomId, QuitChatRoomCallback())
    }

    /**
     * Messages of the chat with targetId older than the message id key (-1: the newest), newest
     * first. The callback always runs, with an empty list on error.
     */
    fun getHistoryMessages(targetId: String, key: Int, count: Int, callback: (List<Message>) -> Unit) {
        RongCoreClient.getInstance().getHistoryMessages(
            Conversation.ConversationType.PRIVATE, targetId, key, count,
            object : IRongCoreCallback.ResultCallback<List<Message>>() {
                override fun onSuccess(messages: List<Message>?) {
                    val list = messages ?: emptyList()
                    playHistoryGifts(list)
                    callback(list)
                }

                override fun onError(e: IRongCoreEnum.CoreErrorCode?) {
                    printInfo { "Signals getHistoryMessages onError $targetId $e" }
                    callback(emptyList())
                }
            })
    }

    /**
     * Gifts from others that were never played (not read) are marked read and played, oldest
     * first.
     */
    private fun playHistoryGifts(messages: List<Message>) {
        val gifts = messages.filter {
            it.content is AppGiftMessage && it.senderUserId != selfId?.toString() && !it.receivedStatus.isRead
        }
        if (gifts.isEmpty()) return
        gifts.forEach { setMessageReceivedStatusAsRead(it.messageId) }
        appScope.launch(Dispatchers.Main) {
            gifts.asReversed().forEach { historyGiftMessage.value = it.content as AppGiftMessage }
            historyGiftMessage.value = null
        }
    }

    /**
     * Private conversations last active before key (0: the newest), newest first; null on error.
     */
    suspend fun getConversationListByPage(key: Long): List<Conversation>? = suspendCancellableCoroutine { continuation ->
        RongCoreClient.getInstance().getConversationListByPage(
            object : IRongCoreCallback.ResultCallback<List<Conversation>>() {
                override fun onSuccess(conversations: List<Conversation>?) {
                    continuation.resume(conversations)
                }

                override fun onError(e: IRongCoreEnum.CoreErrorCode?) {
                    printInfo { "Signals getConversationListByPage onError $key $e" }
                    continuation.resume(null)
                }
            }, key, conversationPageSize, Conversation.ConversationType.PRIVATE
        )
    }

    /**
     * Refreshes totalUnreadCount.
     */
    fun getTotalUnreadCount() {
        RongCoreClient.getInstance().getTotalUnreadCount(object : IRongCoreCallback.ResultCallback<Int>() {
            override fun onSuccess(count: Int?) {
                appScope.launch(Dispatchers.Main) {
                    totalUnreadCount.value = count ?: 0
                }
            }

            override fun onError(e: IRongCoreEnum.CoreErrorCode?) {
                printInfo { "Signals getTotalUnreadCount onError $e" }
            }
        })
    }

    /**
     * Tells userId we have read their messages, up to the latest one; sent only while the chat
     * has unread messages.
     */
    fun markReadReceiptMessage(userId: Int) {
        val targetId = userId.toString()
        RongCoreClient.getInstance().getConversation(
            Conversation.ConversationType.PRIVATE, targetId,
            object : IRongCoreCallback.ResultCallback<Conversation>() {
                override fun onSuccess(conversation: Conversation?) {
                    if (conversation == null || conversation.unreadMessageCount <= 0) return
                    RongCoreClient.getInstance().sendReadReceiptMessage(
                        Conversation.ConversationType.PRIVATE, targetId, conversation.sentTime,
                        object : IRongCoreCallback.OperationCallback() {
                            override fun onSuccess() {
                                printInfo { "Signals sendReadReceiptMessage onSuccess $targetId" }
                            }

                            override fun onError(e: IRongCoreEnum.CoreErrorCode?) {
                                printInfo { "Signals sendReadReceiptMessage onError $targetId $e" }
                            }
                        })
                }

                override fun onError(e: IRongCoreEnum.CoreErrorCode?) {
                    printInfo { "Signals markReadReceiptMessage onError $targetId $e" }
                }
            })
    }

    fun clearMessagesUnreadStatus(userId: Int) {
        RongCoreClient.getInstance().clearMessagesUnreadStatus(
            Conversation.ConversationType.PRIVATE, userId.toString(),
            object : IRongCoreCallback.ResultCallback<Boolean>() {
                override fun onSuccess(cleared: Boolean?) {
                    getTotalUnreadCount()
                }

                override fun onError(e: IRongCoreEnum.CoreErrorCode?) {
                    printInfo { "Signals clearMessagesUnreadStatus onError $userId $e" }
                }
            })
    }

    /**
     * Subscribes to userId's online status (dropping the previous user's subscription) and asks
     * for it; the answer lands in onlineStatus.
     */
    fun queryOnlineStatus(userId: Int) {
        printInfo(OnlineStatusQueryLog(userId))
        val targetId = userId.toString()
        subscribedUserId?.takeIf { it != targetId }?.let { previous ->
            RongCoreClient.getInstance().unSubscribeEvent(listOf(previous), UnsubscribeOnlineStatusCallback(previous))
        }
        subscribedUserId = targetId
        RongCoreClient.getInstance().subscribeEvent(listOf(targetId), SubscribeOnlineStatusCallback(targetId))
        RongCoreClient.getInstance().querySubscribeEvent(OnlineStatusQueryCallback(userId))
    }

    fun setMessageReceivedStatusAsRead(messageId: Int) {
        RongCoreClient.getInstance().setMessageReceivedStatus(
            messageId, Message.ReceivedStatus(true),
            object : IRongCoreCallback.ResultCallback<Boolean>() {
                override fun onSuccess(done: Boolean?) {
                    printInfo { "Signals setMessageReceivedStatus onSuccess $messageId $done" }
                }

                override fun onError(e: IRongCoreEnum.CoreErrorCode?) {
                    printInfo { "Signals setMessageReceivedStatus onError $messageId $e" }
                }
            })
    }

    /**
     * The one-line preview of a message (conversation list, notifications); empty for messages
     * that have none (commands, receipts, unknown types).
     */
    fun getSimpleString(content: MessageContent?): String = when (content) {
        is TextMessage -> content.content ?: ""
        is HQVoiceMessage -> "[语音]"
        is AppImageMessage -> "[图片]"
        is AppVideoMessage -> "[视频]"
        is AppGiftMessage -> "[礼物]${content.giftName ?: ""}"
        is AppCallMessage -> if (content.callType == 1) "[语音通话]" else "[视频通话]"
        is AppSayHelloMessage -> content.chatContent.takeUnless { it.isNullOrEmpty() } ?: "[打招呼]"
        else -> ""
    }
}
