/*
 * Keeps the observable conversation list in step with the chat SDK and fills each private
 * conversation's title and portrait from a layered user cache. Message and user-info updates fetch
 * the conversation from RongCoreClient, enrich it in an IO coroutine through insertUserInfo, then
 * swap it into conversationDataList on the main thread and pulse
 * letConversationAdapterRefreshEvent. User data is looked up in cacheUserMap, then in
 * simpleUser/<id>.txt under the app files dir, then from the server, and a hit at a lower level is
 * copied into the levels above it. Deletion removes the conversation in the SDK first and only
 * then drops it from the list.
 */
package melnovio.tenacity.tas.content.conversation

import androidx.lifecycle.MutableLiveData
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.SimpleUserInfo
import melnovio.tenacity.tas.model.UserInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.selfId
import core.appCtx
import core.appScope
import core.fromJson
import core.getJsonString
import core.printInfo
import core.readByFile
import core.writeToFile
import io.rong.imlib.IRongCoreCallback
import io.rong.imlib.IRongCoreEnum
import io.rong.imlib.RongCoreClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * These ids are negative, so insertUserInfo, which skips any target id that does not parse to a
 * positive Int, never looks them up as users.
 */
const val CID_SYSTEM = "-1"
const val CID_BEST_FRIEND = "-2"
const val CID_NO_REPLY_YET_USR = "-3"
const val CID_CALL_HISTORY = "-4"


/**
 * Each emission is a fresh Any(), so observers are notified even though the payload carries no
 * data; every list change below posts one right after assigning the list.
 */
val letConversationAdapterRefreshEvent: MutableLiveData<Any> = MutableLiveData()

internal val conversationDataList: MutableLiveData<List<Conversation>> = MutableLiveData()

/**
 * Reads give an empty list until a value is set, so callers can copy and edit it without a null
 * check.
 */
internal val snapshot: List<Conversation> get() = conversationDataList.value ?: listOf()

fun clearConversationDataList() {
    conversationDataList.value = listOf()
}

val UserInfo.simpleUserInfo: SimpleUserInfo
    get() = SimpleUserInfo(userId, nickName, profilePicture, realPersonStatus, gender, vipFlag)


// Written from IO coroutines while the main thread reads it.
val cacheUserMap = java.util.concurrent.ConcurrentHashMap<Int, SimpleUserInfo>()

/**
 * 把用户信息更新到会话列表中，也会触发List update
 */

fun updateConversationByMessage(message: Message?) {
    if (message == null) return
    // Picks the other party: for an outgoing message the target, for an incoming one the sender,
    // e.g. selfId 7 sending to "42" gives "42".
    val userId = if (message.senderUserId == selfId.toString()) message.targetId else message.senderUserId

    RongCoreClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, userId,object :
        IRongCoreCallback.ResultCallback<Conversation>() {
        override fun onSuccess(conversation: Conversation?) {
            if (conversation == null) return
            appScope.launch(Dispatchers.IO) {
                insertUserInfo(conversation)
                // The title and portrait are filled in on IO first; the LiveData value is then
                // assigned on Main, which setValue requires.
                withContext(Dispatchers.Main) {
                    with(conversationDataList) {
                        val conversationList = snapshot.toMutableList()
                        val position = conversationList.indexOfFirst { it.targetId == conversation.targetId }
                        // Only an entry already in the list is replaced; a conversation not yet
                        // listed is not added, yet the list is still reassigned and the refresh
                        // event still fires.
                        if (position >= 0) {
                            conversationList[position] = conversation
                        }
                        value = conversationList
                        letConversationAdapterRefreshEvent.value = Any()
                    }
                }
            }
        }

        // Errors are ignored, leaving the list unchanged.
        override fun onError(errorCode: IRongCoreEnum.CoreErrorCode?) {

        }
    })
}

fun deleteConversationByErrorTid(targetId: String?) {
    if (targetId == null) return

    // The SDK removal runs first; the local entry is dropped only in its success callback,
    // whatever the returned Boolean is.
    RongCoreClient.getInstance().removeConversation(Conversation.ConversationType.PRIVATE, targetId, object : IRongCoreCallback.ResultCallback<Boolean?>() {
        override fun onSuccess(removed: Boolean?) {
            with(conversationDataList) {
                val conversationList = snapshot.toMutableList()
                val position = conversationList.indexOfFirst { it.targetId == targetId }
                if (position >= 0) {
                    conversationList.removeAt(position)
                }
                value = conversationList
                letConversationAdapterRefreshEvent.value = Any()
            }
        }

        override fun onError(errorCode: IRongCoreEnum.CoreErrorCode?) {
        }
    })
}

fun updateConversationByUserInfo(userInfo: UserInfo?) {
    if (userInfo == null) return

    RongCoreClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, userInfo.userId.toString(), object :
        IRongCoreCallback.ResultCallback<Conversation>() {
        override fun onSuccess(conversation: Conversation?) {
            if (conversation == null) return
            appScope.launch(Dispatchers.IO) {
                // The new data goes into cacheUserMap and the disk file before insertUserInfo
                // runs, so its memory lookup returns this data rather than an older cached entry.
                val simpleUserInfo = userInfo.simpleUserInfo
                /**
                 * 这里需要更新到MEMORY缓存以及文件缓存中
                 * */
                cacheUserMap.put(userInfo.userId, simpleUserInfo)
                val dir = File(appCtx.filesDir, "simpleUser").apply { mkdirs() }
                val targetFile = File(dir, "${userInfo.userId}.txt")
                // Overwrites the same file insertUserInfo and takeSimpleUserInfoById read, e.g.
                // simpleUser/42.txt for userId 42.
                writeToFile(targetFile, simpleUserInfo.getJsonString())

                insertUserInfo(conversation)
                withContext(Dispatchers.Main) {
                    with(conversationDataList) {
                        val conversationList = snapshot.toMutableList()
                        val position = conversationList.indexOfFirst { it.targetId == conversation.targetId }
                        if (position >= 0) {
                            conversationList[position] = conversation
                        }
                        value = conversationList
                        letConversationAdapterRefreshEvent.value = Any()
                    }
                }
            }
        }

        override fun onError(errorCode: IRongCoreEnum.CoreErrorCode?) {

        }
    })
}

//先从内存CACHE和磁盘CACHE中找，没找到就去服务端找，服务端也没找到,就不更新
internal suspend fun insertUserInfo(conversation: Conversation?) {
    if (conversation == null) return
    // Non-numeric target ids such as "abc" and non-positive ones such as the CID constants end the
    // lookup with the conversation untouched.
    val userId = conversation.targetId.toIntOrNull() ?:return
    if (userId <= 0) return
    //方法一，去查CACHE MEMORY
    cacheUserMap.get(userId)?.let {
        printInfo { "Home ConversationList insertUserInfo ${conversation.targetId} cache ${it.nickName}" }
        conversation.conversationTitle = it.nickName
        conversation.portraitUrl = it.profilePicture
        return
    }
    //方法二，去查CACHE DISK
    val dir = File(appCtx.filesDir, "simpleUser").apply { mkdirs() }
    val targetFile = File(dir, "${userId}.txt")
    // A null from fromJson counts as a miss; a disk hit is promoted into cacheUserMap so later
    // calls stop at the memory step.
    val diskUser = fromJson(readByFile(targetFile), SimpleUserInfo::class.java)
    if (diskUser != null) {
        printInfo { "Home ConversationList insertUserInfo ${conversation.targetId} diskUser ${diskUser.nickName}" }
        conversation.conversationTitle = diskUser.nickName
        conversation.portraitUrl = diskUser.profilePicture
        cacheUserMap.put(userId, diskUser)
        return
    }

    //方法三，去查服务端
    val netUser = suspendCancellableCoroutine<SimpleUserInfo?> { continuation ->
        appScope.launch(Dispatchers.IO) {
            processRequest {
                api.simpleUserInfo(userId)
            }.onSuccess {
                continuation.resumeWith(Result.success(it))
            }.onFailure {
                printInfo { "Home ConversationList insertUserInfo ${conversation.targetId} netUser error ${it.code} ${it.message}" }
                continuation.resumeWith(Result.success(null))
            }
        }
    }
    // With no server result the conversation keeps its SDK title and portrait and nothing is
    // cached, so the next call asks the server again.
    if (netUser != null) {
        printInfo { "Home ConversationList insertUserInfo ${conversation.targetId} netUser ${netUser.nickName}" }
        conversation.conversationTitle = netUser.nickName
        conversation.portraitUrl = netUser.profilePicture
        writeToFile(targetFile, netUser.getJsonString())
        cacheUserMap.put(userId, netUser)
    }
}


/**
 * Looks in memory and then on disk only, with no server call; the file read runs on the caller's
 * thread and a disk hit is added to cacheUserMap. A null uid or a miss in both returns null.
 */
fun takeSimpleUserInfoById(uid: Int?): SimpleUserInfo? {
    if (uid == null) return null
    cacheUserMap.get(uid)?.let { return it }
    val dir = File(appCtx.filesDir, "simpleUser").apply { mkdirs() }
    val targetFile = File(dir, "${uid}.txt")
    return fromJson(readByFile(targetFile), SimpleUserInfo::class.java)?.also {
        cacheUserMap[uid] = it
    }
}
