/*
 * Pages a coin history list for one history type through a Pager whose PagingSource uses a (page,
 * id) pair as its key. Refresh loads page 1, and append loads the page and id that the previous
 * page handed on. Each page is also collected into dataList, so later refreshes can reuse it as
 * one page instead of fetching again. The flag set by clearSnapshot is shared with the source and
 * decides whether the next refresh makes a request. requestByKey turns the result-callback request
 * into a suspend call.
 */
package melnovio.tenacity.tas.content

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.liveData

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.CoinHistoryInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

import core.appScope
import core.printInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume

class ListCoinViewModel(private val type: String) : ViewModel() {

    val loading = MutableLiveData<Boolean>()
    val dataList = MutableLiveData<List<CoinHistoryInfo>>()
    val snapshot: List<CoinHistoryInfo>
        get() = dataList.value ?: emptyList()
    /**
     * When true, a refresh reuses a non-empty snapshot. Every refresh sets it back to true.
     */
    private var usingCacheList = true

    /**
     * Only makes the next refresh go to the network. dataList keeps its contents until that
     * refresh replaces them.
     */
    fun clearSnapshot() {
        usingCacheList = false
    }

    /**
     * The factory builds a fresh source for each refresh, but every source reads and writes the
     * same dataList and usingCacheList.
     */
    val pagingData = Pager(
        config = PagingConfig(
            pageSize = 1,
        ),
        pagingSourceFactory = {
            dataSource()
        })
        .liveData

    //关键字：当前页，当前页最后一个item的id
    private fun dataSource(): PagingSource<Pair<Int, Int?>, CoinHistoryInfo> =
        object : PagingSource<Pair<Int, Int?>, CoinHistoryInfo>() {

            // The scroll position is ignored, so every refresh restarts from page 1 with no id.
            override fun getRefreshKey(state: PagingState<Pair<Int, Int?>, CoinHistoryInfo>): Pair<Int, Int?>? {
                return Pair(1, null)
            }

            override suspend fun load(params: LoadParams<Pair<Int, Int?>>): LoadResult<Pair<Int, Int?>, CoinHistoryInfo> {
                return when (params) {
                    is LoadParams.Refresh -> {
                        // With the cache in use and a snapshot of, say, 30 items, no request is
                        // made and all 30 come back as a single page.
                        val list = if (usingCacheList) {
                            snapshot.ifEmpty {
                                requestByKey(1, null)
                            }
                        } else {
                            requestByKey(1, null)
                        }
                        // Replaces the whole snapshot, so earlier appended pages are dropped
                        // unless they came from the cache.
                        dataList.value = list
                        loading.value = false
                        usingCacheList = true
                        // requestByKey returns an empty list on failure too, so a failure and an
                        // empty result both end as this error.
                        if (list.isEmpty()) {
                            LoadResult.Error(Exception("no more data"))
                        } else {
                            // For example, a last item with id 57 gives next key (2, 57).
                            LoadResult.Page(
                                list, Pair(1, null), Pair(2, list.lastOrNull()?.id)
                            )
                        }
                    }

                    is LoadParams.Append -> {
                        val key = params.key

                        // With key (2, 57) this asks for page 2 with offset 57.
                        val list = requestByKey(key.first, key.second)

                        if (list.isEmpty()) {
                            LoadResult.Error(Exception("no more data"))
                        } else {
                            // Keeps the snapshot equal to all pages loaded so far, which is what a
                            // cached refresh returns.
                            val listCache = snapshot.toMutableList()
                            listCache.addAll(list)
                            dataList.value = listCache
                            // The previous key is computed here, but prepend loads always end in
                            // an error.
                            LoadResult.Page(
                                list, Pair(key.first - 1, list.firstOrNull()?.id),
                                Pair(key.first + 1, list.lastOrNull()?.id)
                            )
                        }
                    }

                    is LoadParams.Prepend -> {
                        LoadResult.Error(Exception("no more data"))
                    }
                }
            }

        }

    private suspend fun requestByKey(page: Int, offset: Int?): List<CoinHistoryInfo> {
        printInfo { "requestByKey $page $offset" }
        // The request runs on appScope with the IO dispatcher. Both outcomes reset loading and
        // resume exactly once, and a failure resumes with an empty list.
        return suspendCancellableCoroutine { continuation ->
            appScope.launch(Dispatchers.IO) {
                processRequest {
                    // The "Cost" types and the fallback pass 1 as the second argument, and the
                    // "Take" types pass 0.
                    when (type) {
                        "inCoinCost" -> api.inCoinHistory(offset, 1, page)
                        "inCoinTake" -> api.inCoinHistory(offset, 0, page)
                        "assistCoinTake" -> api.assistCoinHistory(offset, 0, page)
                        "outCoinCost" -> api.outCoinHistory(offset, 1, page)
                        "outCoinTake" -> api.outCoinHistory(offset, 0, page)
                        else -> {
                            // Any type string not matched above, including an empty one, lands
                            // here.
                            api.assistCoinHistory(offset, 1, page)
                        }
                    }
                }.onSuccess { list ->
                    withContext(Dispatchers.Main) {
                        loading.value = false
                    }
                    // A successful call with a null body becomes an empty list, which ends paging.
                    continuation.resume(list ?: emptyList())
                }.onFailure {
                    withContext(Dispatchers.Main) {
                        loading.value = false
                    }
                    continuation.resume(emptyList())
                }
            }
        }
    }

    /**
     * Passes the history type to the view model, whatever modelClass is requested.
     */
    class Factory(private val type: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(
            modelClass: Class<T>,
        ): T {
            return ListCoinViewModel(type) as T
        }

    }

}
