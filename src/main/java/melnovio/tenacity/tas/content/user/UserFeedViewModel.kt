/*
 * Pages one user's feed from the API into LiveData for a paged list, and keeps every item loaded
 * so far in dataList so that a refresh can show them again without fetching. The PagingSource made
 * by dataSource reads and writes that copy, together with usingCacheList and nextKey. requestByKey
 * turns the request callbacks into a suspend call. delete and like change the server first, then
 * edit the copy and call refresh on the adapter, and a refresh while usingCacheList is true serves
 * that edited copy.
 */
package melnovio.tenacity.tas.content.user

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
import melnovio.tenacity.tas.model.FeedDetailInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

import core.appScope
import core.printInfo

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class UserFeedViewModel(private val userId: Int) : ViewModel() {

    val loading = MutableLiveData<Boolean>()
    private val dataList = MutableLiveData<List<FeedDetailInfo>>()

    /**
     * The factory lambda builds a new PagingSource each time the pager needs one, and every source
     * shares this model's fields.
     */
    val pagingData: LiveData<PagingData<FeedDetailInfo>> = Pager(
        PagingConfig(pageSize = 1)
    ) {
        dataSource()
    }.liveData

    /**
     * Before anything loads, this returns an empty list rather than null.
     */
    val snapshot: List<FeedDetailInfo>
        get() = dataList.value ?: emptyList()

    // While true a refresh reuses the cached list; clearSnapshot makes only the next one fetch.
    private var usingCacheList = true

    // The page after the last one in dataList, so a cached refresh goes on where the list ended.
    private var nextKey = 2

    /**
     * Only the flag changes here; the Refresh branch turns it back to true, so just one refresh
     * fetches from the network.
     */
    fun clearSnapshot() {
        usingCacheList = false
    }


    /**
     * Lets a ViewModelProvider build the model with userId; the unchecked cast holds only when
     * UserFeedViewModel itself is asked for.
     */
    @Suppress("UNCHECKED_CAST")
    class Factory(val userId: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T   = UserFeedViewModel(userId) as T
    }

    private fun dataSource() = object : PagingSource<Int, FeedDetailInfo>() {

        // Any refresh key works here, because the Refresh branch never reads params.key.
        override fun getRefreshKey(state: PagingState<Int, FeedDetailInfo>): Int? {
            return 1
        }

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, FeedDetailInfo> {
            return when (params) {
                is LoadParams.Refresh -> {
                    // reuse the cached list if there is one and no pull asked for a fresh one,
                    // otherwise fetch the first page
                    if (!usingCacheList || snapshot.isEmpty()) nextKey = 2
                    // Example: pages 1 to 3 were loaded, so nextKey is 4 and the cache is not
                    // empty. A cached refresh returns all of those items as one page with nextKey
                    // 4. After clearSnapshot, nextKey goes back to 2 and only page 1 is fetched.
                    val datas = (if (usingCacheList) snapshot else emptyList()).ifEmpty {
                        mutableListOf<FeedDetailInfo>().also {
                            it.addAll(requestByKey(1))
                        }
                    }
                    // Set back to true so that the refreshes after this one reuse the cache again.
                    usingCacheList = true
                    dataList.value = datas
                    // An empty first page, including a failed request, is reported as an Error and
                    // not as an empty Page.
                    if (datas.isEmpty()) {
                        LoadResult.Error(Exception("no more data"))
                    } else {
                        LoadResult.Page(
                            data = datas,
                            prevKey = null,
                            nextKey = nextKey
                        )
                    }
                }

                is LoadParams.Append -> {
                    // This key is the nextKey of the page before it, whether that page was a
                    // cached refresh or an append.
                    val page = params.key
                    val datas = requestByKey(page)
                    // A failed request also returns an empty list, so a network error stops
                    // appending in the same way as reaching the end.
                    if (datas.isEmpty()) {
                        LoadResult.Error(Exception("no more data"))
                    } else {
                        dataList.value = snapshot.toMutableList().also {
                            it.addAll(datas)
                        }
                        // Recorded so that a later cached refresh continues after this page.
                        nextKey = page + 1
                        LoadResult.Page(
                            data = datas,
                            prevKey = page - 1,
                            nextKey = page + 1
                        )
                    }
                }

                is LoadParams.Prepend -> {
                    // Append pages give a prevKey, but any prepend request still ends in an Error.
                    LoadResult.Error(Exception("no more data"))
                }

            }
        }
    }

    // Suspends until the request finishes; failures resume with an empty list
    private suspend fun requestByKey(pageNo: Int): List<FeedDetailInfo> {
        printInfo { "requestByKey $pageNo" }
        return suspendCancellableCoroutine { continuation ->
            appScope.launch(Dispatchers.IO) {
                // Only first-page requests change loading; appends do not.
                if (pageNo == 1) withContext(Dispatchers.Main) { loading.value = true }
                processRequest { api.userFeedList(userId, pageNo) }.onSuccess {
                    if (pageNo == 1) withContext(Dispatchers.Main) { loading.value = false }
                    // A success with a null body counts as an empty page.
                    continuation.resume(it ?: emptyList())
                }.onFailure {
                    if (pageNo == 1) withContext(Dispatchers.Main) { loading.value = false }
                    continuation.resume(emptyList())
                }
            }
        }
    }

    /**
     * A null item is ignored. On success, remove drops the first item in the copy that is equal to
     * data.
     */
    fun delete(data: FeedDetailInfo?, adapter: UserFeedAdapter) {
        if (data == null) return
        appScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) { loading.value = true }
            processRequest { api.feedDelete(data.dynamicId) }.onSuccess {
                withContext(Dispatchers.Main) {
                    dataList.value = snapshot.toMutableList().also { it.remove(data) }
                    adapter.refresh()
                    loading.value = false
                }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    loading.value = false
                }
            }
        }
    }


    fun like(data: FeedDetailInfo?, adapter: UserFeedAdapter) {
        if (data == null) return
        // This writes LiveData.value directly, so like must be called on the main thread.
        loading.value = true
        appScope.launch(Dispatchers.IO) {
            // toggle the praise state: 1 = praised, 0 = not praised
            val type = if (data.isPraise != 1) 1 else 0
            processRequest { api.feedLike(data.dynamicId, type) }.onSuccess {
                withContext(Dispatchers.Main) {
                    val list = snapshot.toMutableList()
                    // Found by equality; if the item has left the list, nothing is replaced, but
                    // loading is still cleared.
                    val index = list.indexOf(data)
                    if (index != -1) {
                        // Example: isPraise 0 with 5 praises gives type 1 and 6 praises; isPraise
                        // 1 with a null count gives type 0 and max(0, -1), which is 0.
                        val newData = data.copy(
                            isPraise = type,
                            dynamicPraiseNum = maxOf(
                                0,
                                (data.dynamicPraiseNum
                                    ?: 0) + (if (type == 1) 1 else -1)
                            )
                        )

                        list[index] = newData
                        dataList.value = list
                        adapter.refresh()
                    }
                    loading.value = false
                }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    loading.value = false
                }
            }
        }
    }
}
