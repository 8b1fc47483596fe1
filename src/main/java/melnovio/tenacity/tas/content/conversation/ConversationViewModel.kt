/*
 * Builds the paged conversation list for a chat screen by merging pages from SignalSDK with
 * synthetic rows for system notices, close friends, unreplied messages and call history. Each load
 * pulls rows through requestByKey, removes rows whose targetId is already present, and publishes
 * the merged list to conversationDataList alongside the Page it returns. Pages are keyed by a
 * conversation's operationTime, and a refresh always restarts from key 0. The system-notice row is
 * rebuilt from a memory cache, then a disk copy; updateConversationBySystemMessage refreshes both
 * caches from the API and swaps the row in place.
 */
package melnovio.tenacity.tas.content.conversation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.liveData

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.HomeSysMessageInfo
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.selfInfo

import core.Scope
import core.SignalSDK
import core.appScope
import core.fromJson
import core.getJsonString
import core.printInfo
import core.readByDisk
import core.writeToDisk

import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.TextMessage

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class ConversationViewModel : ViewModel() {

    /**
     * Holds the latest system notice; sysConversation reads it before falling back to disk.
     */
    var cacheLastSysMessage: HomeSysMessageInfo? = null

    /**
     * A new instance is created per Pager invalidation, so each one only keeps state through the
     * unshown snapshot.
     */
    private fun dataSource() = object : PagingSource<Long, Conversation>() {

        override suspend fun load(params: LoadParams<Long>): LoadResult<Long, Conversation> {

            return when (params) {

                is LoadParams.Refresh -> {

                    // A null SDK result and null entries both reduce to an empty list here.
                    val list = requestByKey(0)?.filterNotNull() ?: emptyList()

                    val conversationList = mutableListOf<Conversation>()
                    list.forEach {
                        // The first row for each targetId wins, so a conversation repeated in the
                        // server page appears once.
                        if (conversationList.none { c -> c.targetId == it.targetId }) {
                            conversationList.add(it)
                        }
                    }

                    // Rows already shown but missing from the fresh first page are kept, appended
                    // after the server rows.
                    snapshot.forEach {
                        if (conversationList.none { c -> c.targetId == it.targetId }) {
                            conversationList.add(it)
                        }
                    }

                    // Server rows carrying a synthetic id are dropped, because the same ids are
                    // re-added at the top from assistConversationList.
                    val dataList =
                        conversationList.filter { it.targetId !in listOf(CID_SYSTEM, CID_BEST_FRIEND, CID_NO_REPLY_YET_USR, CID_CALL_HISTORY) }
                            .toMutableList()
                    // Example: server rows [A, B, A] and snapshot [C, B] give [system, friend,
                    // (no-reply), call, A, B, C], and nextKey becomes C's operationTime.
                    dataList.addAll(0, assistConversationList)

                    conversationDataList.value = dataList

                    // With assistConversationList prepended, this list holds at least three rows.
                    if (dataList.isEmpty()) {
                        LoadResult.Error(Exception("no more data"))
                    } else
                        LoadResult.Page(
                            data = dataList,
                            nextKey = dataList.lastOrNull()?.operationTime,
                            prevKey = null
                        )

                }

                is LoadParams.Append -> {

                    val list = requestByKey(params.key)?.filterNotNull() ?: emptyList()
                    if (list.isEmpty()) {
                        LoadResult.Error(Exception("no more data"))
                    } else {

                        // Merging against the full snapshot keeps a conversation that moved
                        // between server pages from being shown twice.
                        val dataList = snapshot.toMutableList()
                        val resultList =
                            mutableListOf<Conversation>() // only conversations not already in the snapshot

                        list.forEach {
                            if (dataList.none { c -> c.targetId == it.targetId }) {
                                dataList.add(it)
                                resultList.add(it)
                            }
                        }

                        // Example: snapshot [A, B] and server rows [B, D] publish [A, B, D] while
                        // the page itself carries only [D].
                        conversationDataList.value = dataList

                        LoadResult.Page(
                            data = resultList,
                            prevKey = resultList.firstOrNull()?.operationTime,
                            // The page's own last row is the cursor, even when all its rows were
                            // already shown.
                            nextKey = list.lastOrNull()?.operationTime
                        )
                    }

                }

                is LoadParams.Prepend -> {
                    // Prepend is never served, so the list only grows downward.
                    LoadResult.Error(Exception("no more data"))
                }

            }


        }

        // Ignores the anchor position, so every refresh reloads from the first server page.
        override fun getRefreshKey(state: PagingState<Long, Conversation>): Long? {
            return 0
        }

    }

    val loading = MutableLiveData<Boolean>()

    /**
     * load never reads pageSize, so the server call alone sets how many rows a page holds.
     */
    val pagingData: LiveData<PagingData<Conversation>> =
        Pager(
            config = PagingConfig(pageSize = 1),
            pagingSourceFactory = { dataSource() }
        ).liveData


    suspend fun requestByKey(key: Long): List<Conversation?>? {
        printInfo { "requestByKey $key" }
        // Wraps the IO-dispatched SDK call as a suspend call; the continuation resumes exactly
        // once, with null or with the fetched list.
        return suspendCancellableCoroutine { continuation ->

            Scope.launch(
                appScope, Dispatchers.IO
            ) {

                val list = SignalSDK.getConversationListByPage(key)
                // A null from the SDK reaches load as an empty list.
                if (list == null) {
                    continuation.resume(null)
                    return@launch
                }

                // insertUserInfo runs on each row before the list is returned, so rows reach the
                // pager already passed through it.
                list.forEach {
                    insertUserInfo(it)
                    printInfo { "requestByKey conversation ${it.conversationTitle} ${it.latestMessage}" }
                }

                continuation.resume(list)

            }

        }
    }

    val sysConversation
        get(): Conversation {

            // The also block stores whatever the disk read produced, so a missing disk entry
            // leaves the cache null and the next call reads disk again.
            var info =
                cacheLastSysMessage ?: readByDisk("homeSysMessage")?.let { fromJson(it, HomeSysMessageInfo::class.java) }.also {
                    cacheLastSysMessage = it
                }
            // With nothing cached, the row shows as read, with empty text and time 0.
            if (info == null)
                info = HomeSysMessageInfo(isRead = 1, msgTitle = "", msgContent = "", releaseTime = 0)

            return Conversation().apply {
                targetId = CID_SYSTEM
                conversationTitle = "系统通知"
                portraitUrl = ""
                // The preview falls back to a fixed text only when title and content are both null
                // or empty; otherwise they are joined by a space.
                message = Message.obtain(CID_SYSTEM, Conversation.ConversationType.PRIVATE, TextMessage.obtain(
                    if (info.msgTitle.isNullOrEmpty() && info.msgContent.isNullOrEmpty()) "暂无消息"
                    else "${info.msgTitle} ${info.msgContent}"
                ))
                // isRead 0 gives one unread message; any other value gives none.
                unreadMessageCount = if (info.isRead == 0) 1 else 0
                // A null releaseTime sorts as 0.
                operationTime = info.releaseTime ?: 0
                printInfo { "make System message conversation ${info.msgTitle} ${info.msgContent}" }
            }

        }

    val assistConversationList
        get(): List<Conversation> {

            val conversationBestFriend = Conversation().apply {
                targetId = CID_BEST_FRIEND
                conversationTitle = "我的密友"
                portraitUrl = ""
                message = Message.obtain(CID_BEST_FRIEND, Conversation.ConversationType.PRIVATE, TextMessage.obtain("你的密友都在这儿"))
                operationTime = System.currentTimeMillis()
            }

            // The unreplied-messages row exists only when selfInfo's gender is 2; otherwise its
            // slot is null.
            val conversationNoReply = if (selfInfo?.gender == 2) {
                Conversation().apply {
                    targetId = CID_NO_REPLY_YET_USR
                    conversationTitle = "未回复消息"
                    portraitUrl = ""
                    message = Message.obtain(CID_NO_REPLY_YET_USR, Conversation.ConversationType.PRIVATE, TextMessage.obtain("未回复消息. 赶紧回复吧"))
                    operationTime = System.currentTimeMillis()
                }
            } else null

            val conversationCall = Conversation().apply {
                targetId = CID_CALL_HISTORY
                conversationTitle = "通话历史记录"
                portraitUrl = ""
                message = Message.obtain(CID_CALL_HISTORY, Conversation.ConversationType.PRIVATE, TextMessage.obtain("你的通话记录都在这儿"))
                operationTime = System.currentTimeMillis()
            }

            // listOfNotNull drops the absent no-reply row, giving three or four rows with the
            // system row first.
            return listOfNotNull(sysConversation, conversationBestFriend, conversationNoReply, conversationCall)

        }

    fun updateConversationBySystemMessage() {

        Scope.launch(
            appScope, Dispatchers.IO
        ) {

            // The cache is touched only on success; a failed request leaves memory and disk
            // unchanged.
            processRequest { api.homeLastSysMessage() }.onSuccess {

                // A null body clears the memory cache, so sysConversation falls back to the
                // previous disk copy.
                cacheLastSysMessage = it
                if (it != null) {
                    writeToDisk("homeSysMessage", it.getJsonString())
                }

                // LiveData.setValue must run on the main thread, hence the switch before touching
                // conversationDataList.
                withContext(Dispatchers.Main) {

                    val conversationList = snapshot.toMutableList()

                    // Replaces the system row in place when present; otherwise inserts it at the
                    // top.
                    val index = conversationList.indexOfFirst { c -> c.targetId == CID_SYSTEM }
                    if (index >= 0) conversationList[index] = sysConversation
                    else conversationList.add(0, sysConversation)
                    conversationDataList.value = conversationList

                    // A fresh Object makes each assignment a distinct value for observers.
                    letConversationAdapterRefreshEvent.value = Object()

                }

            }

        }

    }

}
