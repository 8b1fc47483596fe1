/*
 * Loads a one-to-one chat's message history page by page for a paged list, and separately fetches
 * the other user's profile. The paging source asks the messaging SDK for 40 messages at a time,
 * newest first, and keeps its own merged copy in dataList, so a refresh can rebuild the list
 * without losing older pages already fetched. Each loaded message gets a marker string in its
 * extra field, computed by comparing it with the next older message, so the list can decide where
 * to draw a timeline and extra top spacing. The profile comes from a local JSON cache first, then
 * from the network, and the network result overwrites the cache.
 */
package melnovio.tenacity.tas.content.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.liveData
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.content.conversation.updateConversationByUserInfo
import melnovio.tenacity.tas.model.UserInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.SignalSDK
import core.appCtx
import core.appScope
import core.fromJson
import core.getChatTimeString
import core.getJsonString
import core.getTimeString
import core.printInfo
import core.readByFile
import core.writeToFile
import io.rong.imlib.model.Message
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class ChatViewModel(val userId: Int) : ViewModel() {
    // 自行存储的消息列表数据。
    val dataList: MutableLiveData<List<Message>> = MutableLiveData()
    /**
     * The stored list, or an empty list before the first load, so the merge and append steps never
     * handle null.
     */
    private val snapshot
        get() = dataList.value ?: emptyList()

    // 加载状态。
    val loading: MutableLiveData<Boolean> = MutableLiveData()

    // 消息列表数据。
    val pagingData: LiveData<PagingData<Message>> = Pager(
        PagingConfig(pageSize = 1),
    ) {
        // The Pager calls this factory for every new paging source, for example after
        // invalidation. Each source reads and writes the same dataList. load never reads
        // params.loadSize, so every request asks for 40 messages whatever pageSize says.
        dataSource()
    }.liveData

    // 接收者的用户信息。
    val loadingUserInfo: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Filled by requestUserInfo, first from the cached file when one parses, then from the
     * network.
     */
    val userInfo: MutableLiveData<UserInfo> = MutableLiveData()

    private fun dataSource(): PagingSource<Int, Message> {
        return object : PagingSource<Int, Message>() {
            override fun getRefreshKey(state: PagingState<Int, Message>): Int? {
                // 返回-1表示每次都从最新的开始加载。
                return -1
            }

            /**
             * Refresh rebuilds the whole list, Append fetches older messages, and Prepend never
             * loads anything.
             */
            override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Message> {
                when (params) {
                    is LoadParams.Refresh -> {
                        // Refresh ignores params.key and always asks for the newest 40. Older
                        // pages already kept in dataList are merged in below those, so a refresh
                        // never drops older pages.
                        val data = requestByKey(-1)
                        // 加载的最新数据可能与已加载的数据重复，去除重复数据。
                        val new = snapshot.filter { snap -> data.size == 40 && snap.messageId < data.last().messageId }
                        // 先加载的才是新的数据，所以加在前面。
                        val all = ArrayList<Message>()
                        all.addAll(data)
                        // Keeps only snapshot entries older than a full fresh page (a shorter page
                        // holds the whole chat), so messages the store has deleted meanwhile go
                        // and the newest-first order stays intact. Example (pages of 3): snapshot
                        // [5,4,3,2] and data [6,5,4] give all [6,5,4,3,2].
                        all.addAll(new)
                        // 内存保存一下。
                        dataList.value = all

                        // Only reached when the fresh page and the kept snapshot are both empty.
                        // An empty chat then yields an error result rather than an empty page.
                        if (all.isEmpty()) {
                            return LoadResult.Error(Exception("no more data"))
                        }

                        // 取这一页最后一条之前的那条消息，用于判断这一页的最后一条消息。
                        val olderMessage = takeOne(all.lastOrNull()?.messageId)

                        // 判断每条消息是否需要时间线和 paddingTop。
                        all.forEachIndexed { index, message ->
                            val extra = StringBuilder()
                            // The list runs newest first, so index + 1 is the next older message.
                            // With 3 items, indexes 0 and 1 compare with their neighbour, and
                            // index 2 compares with olderMessage.
                            if (index <= all.size - 2) {
                                // index 已经不是最后一条了，直接参考后面的数据。
                                if (getChatTimeString(message.sentTime) != getChatTimeString(all[index + 1].sentTime)) {
                                    // 时间字符串不等说明时间跨度太大，要显示新的时间线。
                                    extra.append(extraTimeline)
                                }
                                // Example: a message from user 1 whose older neighbour is from
                                // user 2, both with the same chat time string, gets only the
                                // padding marker.
                                if (message.senderUserId != all[index + 1].senderUserId) {
                                    // 不是同一个用户发送的需要paddingTop。
                                    extra.append(extraPaddingTop)
                                }
                            } else {
                                // Here the last item has no neighbour in the list, so the extra
                                // message fetched by takeOne stands in for it.
                                if (olderMessage == null) {
                                    // 说明加载到头了。第一条消息一定要显示时间线。
                                    extra.append(extraTimeline)
                                } else {
                                    // 这一页的最后一条消息与更早的那条消息比
                                    if (getChatTimeString(message.sentTime) != getChatTimeString(
                                            olderMessage.sentTime
                                        )
                                    ) {
                                        // 时间字符串不等说明时间跨度太大，要显示新的时间线。
                                        extra.append(extraTimeline)
                                    }
                                    if (message.senderUserId != olderMessage.senderUserId) {
                                        // 不是同一个用户发送的需要paddingTop。
                                        extra.append(extraPaddingTop)
                                    }
                                }
                            }
                            // Refresh annotates all of the list, including snapshot entries kept
                            // from earlier appends. Their extra is overwritten, so markers stay
                            // consistent with their new neighbours.
                            message.extra = extra.toString()
                            printInfo {
                                "ChatViewModel message ${message.messageId} ${message.content.javaClass.simpleName} ${message.content?.let {
                                    SignalSDK.getSimpleString(
                                        it
                                    )
                                }} ${getChatTimeString(message.sentTime)} ${
                                    getTimeString(message.sentTime)
                                } $extra"
                            }
                        }

                        // nextKey is the oldest message's id and becomes params.key of the next
                        // Append. prevKey -1 is not null, so Paging may ask for a Prepend, which
                        // the Prepend branch answers with an error result.
                        return LoadResult.Page(all, -1, all.lastOrNull()?.messageId)
                    }

                    is LoadParams.Append -> {
                        // 加载老的数据，适合滑动到最上面的时候加载。
                        val next = requestByKey(params.key)
                        if (next.isEmpty()) {
                            // An empty older page marks the start of the chat, and is reported as
                            // an error result rather than an empty page.
                            return LoadResult.Error(Exception("no more data"))
                        }

                        // 取这一页最后一条之前的那条消息，用于判断这一页的最后一条消息。
                        val olderMessage = takeOne(next.lastOrNull()?.messageId)

                        // 判断每条消息是否需要时间线和 paddingTop。
                        next.forEachIndexed { index, message ->
                            val extra = StringBuilder()
                            // Same neighbour rules as Refresh, but applied only to the newly
                            // fetched page. Messages already in the list keep their markers.
                            if (index <= next.size - 2) {
                                // index 已经不是最后一条了，直接参考后面的数据。
                                if (getChatTimeString(message.sentTime) != getChatTimeString(next[index + 1].sentTime)) {
                                    // 时间字符串不等说明时间跨度太大，要显示新的时间线。
                                    extra.append(extraTimeline)
                                }
                                if (message.senderUserId != next[index + 1].senderUserId) {
                                    // 不是同一个用户发送的需要paddingTop。
                                    extra.append(extraPaddingTop)
                                }
                            } else {
                                if (olderMessage == null) {
                                    // 说明加载到头了。第一条消息一定要显示时间线。
                                    extra.append(extraTimeline)
                                } else {
                                    // 这一页的最后一条消息与更早的那条消息比
                                    if (getChatTimeString(message.sentTime) != getChatTimeString(
                                            olderMessage.sentTime
                                        )
                                    ) {
                                        // 时间字符串不等说明时间跨度太大，要显示新的时间线。
                                        extra.append(extraTimeline)
                                    }
                                    if (message.senderUserId != olderMessage.senderUserId) {
                                        // 不是同一个用户发送的需要paddingTop。
                                        extra.append(extraPaddingTop)
                                    }
                                }
                            }
                            // Unlike Refresh, the log is written before extra is stored. The
                            // logged builder text is identical either way.
                            printInfo {
                                "ChatViewModel message ${message.messageId} ${message.content.javaClass.simpleName} ${message.content?.let {
                                    SignalSDK.getSimpleString(
                                        it
                                    )
                                }} ${getChatTimeString(message.sentTime)} ${
                                    getTimeString(message.sentTime)
                                } $extra"
                            }
                            message.extra = extra.toString()
                        }

                        // 内存保存一下。
                        val all = snapshot.toMutableList()
                        // Older messages go after the stored ones, so dataList keeps its
                        // newest-first order for the next Refresh merge.
                        all.addAll(next)
                        dataList.value = all

                        // Example: a page whose oldest message has id 120 makes 120 the key of the
                        // following Append.
                        return LoadResult.Page(next, next.firstOrNull()?.messageId, next.lastOrNull()?.messageId)
                    }

                    is LoadParams.Prepend -> {
                        // 不加载更新的数据。
                        return LoadResult.Error(Exception("no more data"))
                    }
                }
            }
        }
    }

    // 在 IO 线程中异步获取历史消息，每次 40 条。
    private suspend fun requestByKey(key: Int): List<Message> {
        printInfo { "requestByKey $key" }
        // The caller stays suspended until the SDK callback resumes it with the list. If the
        // callback never fires, the load never finishes.
        return suspendCancellableCoroutine {
            // The launched job belongs to appScope, not to the caller, so cancelling the paging
            // load does not cancel this coroutine.
            appScope.launch(Dispatchers.IO) {
                // The peer's id is passed as a string. The key is -1 for a refresh, otherwise a
                // message id taken from the previous page.
                SignalSDK.getHistoryMessages(userId.toString(), key, 40) { list ->
                    it.resume(list)
                }
            }
        }
    }

    private suspend fun takeOne(key: Int?): Message? {
        // A null key comes from an empty page, and then no request is made.
        if (key == null) {
            return null
        }
        return suspendCancellableCoroutine {
            appScope.launch(Dispatchers.IO) {
                // Asks for a single message at the given key. Its result is compared with the
                // page's last item.
                SignalSDK.getHistoryMessages(userId.toString(), key, 1) { list ->
                    it.resume(list.firstOrNull())
                }
            }
        }
    }

    /**
     * The parameter shadows the ViewModel's userId. The cache file and the request both use the
     * argument.
     */
    fun requestUserInfo(userId: Int) {
        // Set on the calling thread before the background work starts. Each branch below clears it
        // on the main thread.
        loadingUserInfo.value = true
        appScope.launch(Dispatchers.IO) {
            val dir = File(appCtx.filesDir, "user")
            // Ensures the cache directory exists before reading or writing the per-user file.
            dir.mkdirs()
            val file = File(dir, "$userId.txt")
            // 先从本地文件中获取。
            fromJson(readByFile(file), UserInfo::class.java)?.let {
                // LiveData.value must be set on the main thread, hence the switch. A cache hit
                // shows data before the network answers.
                withContext(Dispatchers.Main) {
                    userInfo.value = it
                    loadingUserInfo.value = false
                }
            }
            // The network request runs even after a cache hit, and its success replaces the cached
            // profile on screen.
            processRequest { api.userInfo(userId) }.onSuccess {
                withContext(Dispatchers.Main) {
                    userInfo.value = it
                    loadingUserInfo.value = false
                    // 信息刷新以后需要更新一下会话中的数据。
                    updateConversationByUserInfo(it)
                }
                // 缓存到本地文件。
                if (it != null) {
                    // Only a non-null result is written back, so the next call reads the latest
                    // profile from disk.
                    writeToFile(file, it.getJsonString())
                }
            }.onFailure {
                // 请求失败，结束加载状态。
                withContext(Dispatchers.Main) {
                    // On failure, any cached profile already shown stays in userInfo.
                    loadingUserInfo.value = false
                }
            }
        }
    }

    class Factory(val userId: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, and a ChatViewModel is always returned through an unchecked
            // cast.
            return ChatViewModel(userId) as T
        }
    }
}
