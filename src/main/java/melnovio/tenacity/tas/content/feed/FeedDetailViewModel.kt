/*
 * Backs a feed detail screen whose list holds the feed itself followed by paged comments, served
 * through Paging 3 as LiveData and mirrored in dataList. A refresh reuses the dataList snapshot
 * when it is not empty; otherwise it fetches the feed and the first comment page. Appends request
 * further pages keyed by page number and last comment id, then add them to that snapshot. Liking
 * edits the snapshot's first item in place. Comment creation and deletion run as coroutines and
 * report back through LiveData fields or the helpers they call.
 */
package melnovio.tenacity.tas.content.feed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.liveData
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.FeedCommentInfo
import melnovio.tenacity.tas.model.FeedDetailInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.PagingItemInfo
import core.Scope
import core.appScope
import core.postEvent
import core.printInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class FeedDetailViewModel(val feedId: Int) :
        ViewModel() {

    val loading = MutableLiveData<Boolean>()

    /**
     * Running copy of every item loaded so far, feed first. Refresh returns it unchanged when it
     * is non-empty, so invalidating the pager does not re-request loaded pages.
     */
    internal val dataList = MutableLiveData<List<PagingItemInfo>>()


    // A new paging source is created for every refresh
    val pagingData = Pager(PagingConfig(pageSize = 1)) { dataSource() }.liveData

    fun sayHello(data: FeedDetailInfo?) {
    }

    /**
     * Gives an empty list while dataList has no value, so callers never see null.
     */
    fun getSnapshot() = dataList.value ?: emptyList()
    val snapshot @JvmName("snapshotList") get() = getSnapshot()


    /**
     * Keys are (pageNo, lastCommentId); lastCommentId is null when no comment id is known.
     */
    private fun dataSource() = object : PagingSource<Pair<Int, Int?>, PagingItemInfo>() {
        override fun getRefreshKey(state: PagingState<Pair<Int, Int?>, PagingItemInfo>): Pair<Int, Int?> {
            // Every refresh restarts from page 1 with no comment id, whatever the scroll position.
            return 1 to null
        }

        override suspend fun load(params: LoadParams<Pair<Int, Int?>>): LoadResult<Pair<Int, Int?>, PagingItemInfo> {
            return when (params) {
                is LoadParams.Refresh -> {
                    // With an empty snapshot the list becomes the feed (id "feed", type 1), if it
                    // loaded, then page-1 comments as type 2 with their numeric ids as strings.
                    val dataList = getSnapshot().ifEmpty {
                        buildList {
                            val feedInfo = requireFeedInfo(feedId)

                            addAll(listOfNotNull(feedInfo?.let { PagingItemInfo("feed", 1, it) }))
                            requestByKey(1, null).forEach {
                                add(PagingItemInfo(it.id.toString(), 2, it))
                            }
                        }
                    }
                    // The snapshot is stored before the result returns, so later appends build on
                    // it.
                    this@FeedDetailViewModel.dataList.value = dataList
                    if (dataList.isEmpty()) {
                        LoadResult.Error(Exception("no more data"))
                    } else {
                        // The next key carries the last item's id. Comments 10 and 11 give (2,
                        // 11). If only the feed item exists, "feed".toIntOrNull() is null, giving
                        // (2, null).
                        LoadResult.Page(
                                dataList,
                                1 to 0,
                                2 to dataList.lastOrNull()?.id?.toIntOrNull()
                        )
                    }
                }
                is LoadParams.Prepend -> {
                    // do nothing
                    LoadResult.Error(Exception("no more data"))
                }
                is LoadParams.Append -> {
                    val itemInfos = buildList {
                        val key = params.key
                        val comments = requestByKey(key.first, key.second)
                        comments.forEach {
                            add(PagingItemInfo(it.id.toString(), 2, it))
                        }
                    }
                    // An empty page, including a failed request, ends appending with an Error
                    // rather than an empty Page.
                    if (itemInfos.isEmpty()) {
                        LoadResult.Error(Exception("no more data"))
                    } else {
                        dataList.value = getSnapshot().toMutableList().apply {
                            addAll(itemInfos)
                        }
                        // With key (2, 11) and new comments 12 and 13, prev becomes (1, 12) and
                        // next becomes (3, 13).
                        LoadResult.Page(
                                itemInfos,
                                params.key.first - 1 to itemInfos.firstOrNull()?.id?.toIntOrNull(),
                                params.key.first + 1 to itemInfos.lastOrNull()?.id?.toIntOrNull()
                        )
                    }
                }
            }
        }
    }

    /**
     * Wraps the launched request in a suspend call. Both outcomes resume with a list, so a failure
     * looks the same as running out of comments.
     */
    public suspend fun requestByKey(pageNo: Int, lastCommentId: Int?) = suspendCancellableCoroutine<List<FeedCommentInfo>> { cont ->
        printInfo { "requestByKey $pageNo $lastCommentId" }
        viewModelScope.launch {
            processRequest {
                // A null lastCommentId is sent as 0.
                api.feedCommentList(feedId, lastCommentId ?: 0, pageNo)
            }.onSuccess {
                withContext(Dispatchers.Main) {
                    loading.value = false
                }
                // A null response body or content yields an empty list.
                cont.resume(it?.content ?: emptyList())
            }.onFailure {
                withContext(Dispatchers.Main) {
                    loading.value = false
                }
                cont.resume(emptyList<FeedCommentInfo>())
            }
        }
    }


    internal val feedInfo = MutableLiveData<FeedDetailInfo>()
    /**
     * Returns the cached feedInfo at once when present; otherwise loads it on appScope with
     * Dispatchers.IO and posts the result for observers.
     */
    private suspend fun requireFeedInfo(feedId: Int): FeedDetailInfo? {
        return suspendCancellableCoroutine { cont ->
            feedInfo.value?.let {
                cont.resume(it)
            } ?: run {
                Scope.launch(appScope, Dispatchers.IO) {
                    val result = processRequest {
                        FeedDetailRequest(feedId)()
                    }
                    result.onSuccess {
                        feedInfo.postValue(it)
                        cont.resume(it)
                    }.onFailure {
                        // Null here leaves the feed item out of the refreshed list, so it holds
                        // only comments.
                        cont.resume(null)
                    }
                }
            }
        }
    }

    val commentCreatedEvent = MutableLiveData<Any>()
    val loadingComment = MutableLiveData<Boolean>()

    fun requestFeedCommentCreate(content: String, replyCommentId: Int?) {
        // This is set synchronously, so it must be called on the main thread; both outcomes reset
        // it on the main thread.
        loadingComment.value = true
        Scope.launch(appScope, Dispatchers.IO) {
            val result = processRequest {
                FeedCommentCreateRequest(this@FeedDetailViewModel, replyCommentId, content)()
            }
            result.onSuccess {
                it?.let { info -> FeedCommentCreateSuccess(this@FeedDetailViewModel, replyCommentId)(info) }
                // The event carries replyCommentId for a reply, or a fresh Any() for a top-level
                // comment.
                commentCreatedEvent.postValue(replyCommentId ?: Any())
            }.onFailure {
                FeedCommentCreateFailure(this@FeedDetailViewModel)(it)
            }
        }
    }


    public fun like(
        data: FeedDetailInfo
    ) {
        viewModelScope.launch {
            // Toggles the state: isPraise 1 requests 0 (unlike), anything else requests 1. For
            // example, a praised feed with 5 praises becomes unpraised with 4.
            val isPraise = data.isPraise == 1
            val userWant = if (isPraise) 0 else 1
            processRequest { likeFeedRequest(data, userWant) }.onSuccess {
                withContext(Dispatchers.Main) {
                    (snapshot.firstOrNull()?.data as? FeedDetailInfo)?.let {
                        // The praise count is derived from the tapped item, clamped at zero
                        val newPraiseNum = (data.dynamicPraiseNum ?: 0) + if (userWant == 1) 1 else -1
                        val newData = it.copy(isPraise = userWant, dynamicPraiseNum = maxOf(0, newPraiseNum))
                        val newList = snapshot.toMutableList()
                        // Only index 0 is replaced, and only when it already holds a
                        // FeedDetailInfo, so comment items are untouched.
                        newList[0] = PagingItemInfo("feed", 1, newData)
                        dataList.value = newList
                        postEvent("refreshFeedDetail")
                    }
                }
            }
        }
    }

    /**
     * A null feed is ignored. The deletion runs on appScope rather than viewModelScope.
     */
    fun delete(data: FeedDetailInfo?) {
        if (data == null) return
        //开启协程
        Scope.launch(appScope, Dispatchers.IO) {
            //删除任务
            deleteFeed(data)
        }
    }


    fun deleteComment(data: FeedCommentInfo?) {
        // A null comment is ignored, and nothing is launched.
        if (data == null) return
        Scope.launch(appScope, Dispatchers.IO) {
            deleteFeedComment(data)
        }
    }

    class Factory(private val feedId: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds a FeedDetailViewModel for the stored feedId whatever modelClass is requested.
            return FeedDetailViewModel(feedId) as T
        }
    }
}
