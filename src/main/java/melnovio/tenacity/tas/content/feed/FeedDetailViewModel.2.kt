package melnovio.tenacity.tas.content.feed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.liveData
import melnovio.tenacity.tas.model.FeedCommentInfo
import melnovio.tenacity.tas.model.FeedDetailInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.PagingItemInfo
import core.Scope
import core.appScope
import core.printInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine

class FeedDetailViewModel(private val feedId: Int) :
        ViewModel() {

    val loading = MutableLiveData<Boolean>()

    private val dataList = MutableLiveData<List<PagingItemInfo>>()


    // A new paging source is created for every refresh
    val pagingData = Pager(PagingConfig(pageSize = 1)) { dataSource() }.liveData

    fun sayHello(data: FeedDetailInfo?) {
    }

    fun getSnapshot() = dataList.value ?: emptyList()


    private fun dataSource() = object : PagingSource<Pair<Int, Int?>, PagingItemInfo>() {
        // Every refresh restarts at page 1 with no comment cursor, whatever the scroll position.
        override fun getRefreshKey(state: PagingState<Pair<Int, Int?>, PagingItemInfo>): Pair<Int, Int?> {
            return 1 to null
        }

        override suspend fun load(params: LoadParams<Pair<Int, Int?>>): LoadResult<Pair<Int, Int?>, PagingItemInfo> {
            return when (params) {
                is LoadParams.Refresh -> {
                    // A non-empty snapshot is replayed instead of refetched, so a refresh after
                    // the first load shows cached rows without hitting the network.
                    val dataList = getSnapshot().ifEmpty {
                        buildList {
                            val feedInfo = requireFeedInfo(feedId)

                            // If the feed fetch fails, the header row is dropped and comments
                            // still load. The header uses id "feed" and 1, while comments use
                            // their own id and 2.
                            val single = listOfNotNull(feedInfo?.let { PagingItemInfo("feed", 1, it) })
                            addAll(single)
                            requestByKey(1, null).forEach(){
                                add(PagingItemInfo(it.id.toString(), 2, it))
                            }
                        }
                    }
                    // The snapshot is kept here so that later refreshes and appends build on it.
                    this@FeedDetailViewModel.dataList.value = dataList
                    // An empty result is reported as an error, which stops paging instead of
                    // showing an empty page.
                    if (dataList.isEmpty()) {
                        LoadResult.Error(Exception("no more data"))
                    } else {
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
                        val accountInfo = requestByKey(key.first, key.second)
                        accountInfo.forEach {
                            add(PagingItemInfo(it.id.toString(), 2, it))
                        }
                    }
                    if (itemInfos.isEmpty()) {
                        LoadResult.Error(Exception("no more data"))
                    } else {
                        dataList.value = getSnapshot().toMutableList().apply {
                            addAll(itemInfos)
                        }
                        // For key 3 and items 21..25, the previous key is 2 to 21 and the next key
                        // is 4 to 25.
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

    private suspend fun requestByKey(pageNo: Int, lastCommentId: Int?): List<FeedCommentInfo> {
        printInfo { "requestCommentByKey $pageNo $lastCommentId" }
        return suspendCancellableCoroutine { cont ->
            Scope.launch(appScope, Dispatchers.IO) {
                val result = processRequest {
                    fetchCommentPage(feedId, lastCommentId, pageNo)
                }
                result.onSuccess {
                    cont.resume(this)
                }.onFailure {
                    // A failed request resumes with an empty list, so the pager treats it the same
                    // as reaching the end.
                    cont.resume(emptyList<FeedCommentInfo>())
                }
            }
        }
    }


    private val feedInfo = MutableLiveData<FeedDetailInfo>()
    private suspend fun requireFeedInfo(feedId: Int): FeedDetailInfo? {
        return suspendCancellableCoroutine { cont ->
            feedInfo.value?.let {
                cont.resume(it)
            } ?: run {
                Scope.launch(appScope, Dispatchers.IO) {
                    val result = processRequest {
                        fetchFeedDetail(feedId)
                    }
                    result.onSuccess {
                        feedInfo.postValue(this)
                        cont.resume(this)
                    }.onFailure {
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
        // it through postValue.
        loadingComment.value = true
        Scope.launch(appScope, Dispatchers.IO) {
            val result = processRequest {
                createFeedComment(feedId, replyCommentId, content)
            }
            result.onSuccess {
                loadingComment.postValue(false)
                // Without a reply id, a fresh object is posted, so observers can tell a top-level
                // comment from a reply.
                commentCreatedEvent.postValue(replyCommentId ?: Any())
            }.onFailure {
                loadingComment.postValue(false)
            }
        }
    }


    fun like(data: FeedDetailInfo?) {
        if (data == null) return
        // 喜欢
        Scope.launch(appScope, Dispatchers.IO) {
            val request = processRequest {
                // This toggles: an already liked feed is unliked.
                if (data.liked()) {
                    createUnlike(data.id.toString())
                } else {
                    createLike(data.id.toString())
                }
            }
            request.onSuccess {
            }.onFailure {
            }
        }
    }

    fun delete(data: FeedDetailInfo?) {
        if (data == null) return
        //开启协程
        Scope.launch(appScope, Dispatchers.IO) {
            //删除任务
            processRequest {
                deleteFeed(data.id)
            }.onFailure {

            }.onSuccess {
            }
        }
    }


    fun deleteComment(data: FeedCommentInfo?) {
        if (data == null) return
        Scope.launch(appScope, Dispatchers.IO) {
            processRequest {
                deleteFeedComment(data.id.toString())
            }.onFailure {
            }.onSuccess {
            }
        }
    }

    class Factory(private val feedId: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            // The model class is ignored; this always builds a FeedDetailViewModel.
            return FeedDetailViewModel(feedId) as T
        }
    }
}
