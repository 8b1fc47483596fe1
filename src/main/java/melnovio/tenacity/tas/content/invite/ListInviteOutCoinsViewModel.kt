/*
 * Serves a paged list of invite coin records to the UI through pagingData, and copies every loaded
 * row into dataList so the list can be restored. On a refresh, the paging source reuses dataList
 * when usingCacheList is set and dataList is not empty; otherwise it fetches page 1. An append
 * fetches the page it is given and adds those rows to dataList. Calling clearSnapshot before a
 * refresh forces page 1 to be fetched again, and each refresh sets usingCacheList back to true.
 * All fetches go through requestByKey, whose empty result the source treats as the end of the
 * data.
 */
package melnovio.tenacity.tas.content.invite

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
import melnovio.tenacity.tas.model.SelfInviteUserOutCoinInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.appScope
import core.printInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class ListInviteOutCoinsViewModel : ViewModel() {
    val loading = MutableLiveData<Boolean>()
    val dataList = MutableLiveData<List<SelfInviteUserOutCoinInfo>>()

    /**
     * When true, the next refresh serves the rows already in dataList instead of fetching page 1.
     */
    var usingCacheList = true

    // The page after the last one in dataList, so a cached refresh goes on where the list ended.
    private var nextKey = 2
    fun getSnapshot(): List<SelfInviteUserOutCoinInfo> = dataList.value.orEmpty()
    fun clearSnapshot() {
        usingCacheList = false
    }


    private fun dataSource() =
        object : PagingSource<Int, SelfInviteUserOutCoinInfo>() {
            // Refresh never reads this key, because it chooses between the cache and page 1 by
            // itself.
            override fun getRefreshKey(state: PagingState<Int, SelfInviteUserOutCoinInfo>) = 1

            override suspend fun load(params: LoadParams<Int>): LoadResult<Int, SelfInviteUserOutCoinInfo> {
                return when (params) {
                    is LoadParams.Refresh -> {
                        // Without cached rows the list restarts at page 1, so appends must begin
                        // at page 2; if the cache holds pages 1 to 3, nextKey stays 4.
                        if (!usingCacheList || getSnapshot().isEmpty()) nextKey = 2
                        val list = if (usingCacheList) {
                            val cached = getSnapshot()
                            if (cached.isEmpty()) requestByKey(1) else cached
                        } else {
                            requestByKey(1)
                        }
                        dataList.value = list
                        loading.value = false
                        // Turns caching back on, so the next refresh reuses the rows just loaded
                        // unless clearSnapshot is called again.
                        usingCacheList = true
                        return if (list.isEmpty()) {
                            LoadResult.Error(Exception("no more data"))
                        } else {
                            // The first append asks for the page after the last one held.
                            LoadResult.Page(list, null, nextKey)
                        }
                    }

                    is LoadParams.Append -> {
                        val key = params.key
                        val list = requestByKey(key)
                        if (list.isEmpty()) {
                            LoadResult.Error(Exception("no more data"))
                        } else {
                            val oldList = getSnapshot().toMutableList()
                            oldList.addAll(list)
                            dataList.value = oldList
                            nextKey = key + 1
                            // Keys are page numbers, so loading page 3 reports 2 and 4 as its
                            // neighbours; an empty page stops further appends with an error.
                            LoadResult.Page(list, params.key - 1, params.key + 1)
                        }
                    }

                    is LoadParams.Prepend -> LoadResult.Error(Exception("no more data"))
                }
            }
        }

    /**
     * The page size of 1 set here is not sent to the server, because requestByKey always asks for
     * 20 rows.
     */
    val pagingData: LiveData<PagingData<SelfInviteUserOutCoinInfo>> = Pager(
        PagingConfig(1),
        pagingSourceFactory = { dataSource() }
    ).liveData

    suspend fun requestByKey(key: Int): List<SelfInviteUserOutCoinInfo> {
        printInfo { "requestByKey $key" }
        // Turns the callback result into a suspend call: the request runs on the IO dispatcher in
        // appScope, turns loading off on the main thread, and resumes with the rows, or with an
        // empty list on failure or null data.
        return suspendCancellableCoroutine { continuation ->
            appScope.launch(Dispatchers.IO) {
                processRequest {
                    api.myInviteUsersOutCoinList(key, 20)
                }.onSuccess {
                    withContext(Dispatchers.Main) { loading.value = false }
                    continuation.resume(it.orEmpty())
                }.onFailure {
                    withContext(Dispatchers.Main) { loading.value = false }
                    continuation.resume(emptyList())
                }
            }
        }
    }
}
