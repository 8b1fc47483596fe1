/*
 * Drives a paged feed list for one feed type. A Paging source loads pages from the api and mirrors
 * the loaded items into a LiveData list. A refresh either reuses that list or fetches page 1. An
 * append fetches the next page, keyed by page number and the last item's dynamicId, and adds the
 * results to the list. Requests run on appScope under Dispatchers.IO and hand their result back to
 * the suspended load, with failures turned into an empty list. Delete and like edit the same list
 * after a successful request, then post FeedFragment's refresh event.
 */
package melnovio.tenacity.tas.content.feed

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingSource
import androidx.paging.PagingSource.LoadParams
import androidx.paging.PagingSource.LoadResult
import androidx.paging.PagingState
import androidx.paging.cachedIn
import androidx.paging.liveData

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.FeedDetailInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

import core.appScope
import core.printInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The type is sent with each feedList request and with no other call.
 */
class FeedViewModel(private val type: Int) : ViewModel() {
    val loading = MutableLiveData<Boolean>()
    val dataList = MutableLiveData<List<FeedDetailInfo>>()

    /**
     * Lets the feed type reach the constructor; it ignores modelClass and always builds a
     * FeedViewModel.
     */
    class Factory(val type: Int) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FeedViewModel(type) as T
        }
    }

    // Cached, so the feed tab's view created again can take the same data once more.
    val pagingData =
        Pager(
            PagingConfig(1),
            null
        ) { dataSource() }.liveData.cachedIn(viewModelScope)

    /**
     * While true, the next refresh reuses a non-empty snapshot. clearSnapshot forces a fresh
     * page-1 fetch once, and every refresh sets the flag back to true.
     */
    private var usingCacheList = true
    fun clearSnapshot() {
        usingCacheList = false
    }

    /**
     * An unset dataList reads as an empty list, so callers can copy and edit it without null
     * checks.
     */
    private val snapshot: List<FeedDetailInfo> get() = dataList.value ?: listOf()

    private fun dataSource() = object : PagingSource<Pair<Int, Int?>, FeedDetailInfo>() {
        // Every refresh restarts at page 1 with no last id, whatever the scroll position.
        override fun getRefreshKey(state: PagingState<Pair<Int, Int?>, FeedDetailInfo>): Pair<Int, Int?> {
            return 1 to null
        }

        // Keys are (page number, dynamicId of the last loaded item); requestByKey sends a null id
        // as 0.
        override suspend fun load(params: LoadParams<Pair<Int, Int?>>): LoadResult<Pair<Int, Int?>, FeedDetailInfo> {
            return when (params) {
                is LoadParams.Refresh -> {
                    // Reuse the cached list on refresh unless it was cleared or is empty
                    val result = if (usingCacheList) snapshot.ifEmpty { requestByKey(1, null) } else requestByKey(1, null)
                    dataList.value = result
                    loading.value = false
                    usingCacheList = true
                    // An empty result ends loading with an error. Otherwise, if the last item's
                    // dynamicId is 57, the next key is (2, 57).
                    if (result.isEmpty()) LoadResult.Error(Exception("no more data")) else LoadResult.Page(
                        data = result,
                        prevKey = 1 to null,
                        nextKey = 2 to dataList.value?.lastOrNull()?.dynamicId
                    )
                }
                is LoadParams.Append -> {
                    val key = params.key
                    // For example, key (3, 57) fetches page 3 after item 57. An empty answer,
                    // including a failed request, stops appending.
                    val result = requestByKey(key.first, key.second)
                    if (result.isEmpty()) LoadResult.Error(Exception("no more data")) else {
                        // Appending to the snapshot keeps dataList holding every page loaded so
                        // far, which is what delete and like edit.
                        val currentItems = snapshot.toMutableList()
                        currentItems.addAll(result)
                        dataList.value = currentItems
                        LoadResult.Page(
                            data = result,
                            prevKey = key.first - 1 to dataList.value?.firstOrNull()?.dynamicId,
                            nextKey = key.first + 1 to dataList.value?.lastOrNull()?.dynamicId
                        )
                    }
                }
                is LoadParams.Prepend -> LoadResult.Error(Exception("no more data"))
            }
        }
    }


    private suspend fun requestByKey(pageNo: Int, lastFeedId: Int?): List<FeedDetailInfo> {
        printInfo { "requestByKey $pageNo $lastFeedId" }
        // Bridges the launched request back into this suspend call, so that load receives a list
        // and never an exception.
        return suspendCancellableCoroutine { continuation ->
            appScope.launch(Dispatchers.IO) {
                processRequest {
                    api.feedList(type, lastFeedId ?: 0, pageNo)
                }.onSuccess {
                    withContext(Dispatchers.Main) {
                        loading.value = false
                    }
                    continuation.resumeWith(Result.success(it ?: listOf()))
                }.onFailure {
                    withContext(Dispatchers.Main) {
                        loading.value = false
                    }
                    // A failure resumes with an empty list, which load treats as the end of the
                    // data.
                    continuation.resumeWith(Result.success(listOf()))
                }
            }
        }
    }

    fun sayHello(data: FeedDetailInfo?) {

    }

    fun delete(data: FeedDetailInfo?) {
        data ?: return
        // The item is removed only after the server accepts the delete.
        appScope.launch(Dispatchers.IO) {
            processRequest {
                api.feedDelete(data.dynamicId)
            }.apply {
                onSuccess {
                    withContext(Dispatchers.Main) {
                        val items = snapshot.toMutableList()
                        // Removal is by equality, so a list rebuilt with equal items still loses
                        // the deleted one.
                        items.remove(data)
                        dataList.value = items
                        loading.value = false
                        FeedFragment.feedRefreshStickyEvent.value = Any()
                    }
                }
            }
        }
    }

    fun like(data: FeedDetailInfo?) {
        data ?: return
        appScope.launch(Dispatchers.IO) {
            // Toggles the like: isPraise 1 sends 0 (unlike), and any other value sends 1.
            val userWant = if (data.isPraise == 1) 0 else 1
            processRequest {
                api.feedLike(data.dynamicId, userWant)
            }.apply {
                onSuccess {
                    withContext(Dispatchers.Main) {
                        val items = snapshot.toMutableList()
                        val idx = items.indexOf(data)
                        // If no equal item remains in the list, nothing changes and no refresh
                        // event is posted.
                        if (idx != -1) {
                            // The count moves by one and never drops below 0; a null count that is
                            // unliked gives max(0, -1) = 0.
                            val updatedEntity = data.copy(
                                isPraise = userWant,
                                dynamicPraiseNum = maxOf(
                                    0,
                                    (data.dynamicPraiseNum ?: 0) + if (userWant == 1) 1 else -1
                                )
                            )
                            items[idx] = updatedEntity
                            dataList.value = items
                            FeedFragment.feedRefreshStickyEvent.value = Any()
                        }
                    }
                }
            }
        }
    }

}
