/*
 * Pages a user's call history from the API and keeps every loaded item in dataList, so that a
 * refresh can return that list instead of fetching again. The Pager behind pagingData creates a
 * new PagingSource each time it is invalidated. Its load method fetches page 1 on a refresh and
 * params.key on an append, both through requestByKey. The usingCacheList and nextKey fields
 * outlive each source. Calling clearSnapshot before a refresh makes that refresh fetch page 1
 * again and restart at page 2.
 */
package melnovio.tenacity.tas.content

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
import melnovio.tenacity.tas.model.CallHistoryInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.appScope
import core.printInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class CallHistoryViewModel : ViewModel() {

    val loading = MutableLiveData<Boolean>()
    val dataList = MutableLiveData<List<CallHistoryInfo>>()

    @Suppress("LiftReturnOrAssignment")
    private fun dataSource() = object : PagingSource<Int, CallHistoryInfo>() {

        // The refresh branch of load never reads the key, so any constant would work here.
        override fun getRefreshKey(state: PagingState<Int, CallHistoryInfo>) = 1

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, CallHistoryInfo> {
            if (params is LoadParams.Append) {
                val newItems = requestByKey(params.key)
                // requestByKey also returns an empty list on failure, so a failed page ends
                // appending just as the last page does.
                if (newItems.isNullOrEmpty()) {
                    return LoadResult.Error(Exception("no more data"))
                } else {
                    // The new items are added to the running list so that a later cached refresh
                    // returns every page loaded so far; an append of key 3 leaves nextKey at 4.
                    dataList.value = snapshot.toMutableList().apply {
                        addAll(newItems)
                    }
                    nextKey = params.key + 1
                    return LoadResult.Page(newItems, prevKey = params.key - 1, nextKey = params.key + 1)
                }
            } else if (params is LoadParams.Prepend) {
                return LoadResult.Error(Exception("no more data"))
            } else {
                // A refresh reuses the cached list unless clearSnapshot() was called
                if (!usingCacheList || snapshot.isEmpty()) nextKey = 2
                // After pages 1 to 3 have loaded, a cached refresh returns all three as one page
                // and carries on from page 4.
                val list = if (usingCacheList) {
                    snapshot.ifEmpty {
                        requestByKey(1)
                    }
                } else {
                    requestByKey(1)
                }

                dataList.value = list
                loading.value = false
                // Caching is switched back on, so only the one refresh that follows clearSnapshot
                // fetches page 1 again.
                usingCacheList = true
                if (list.isNotEmpty()) {
                    return LoadResult.Page(list, prevKey = null, nextKey = nextKey)
                } else {
                    return LoadResult.Error(Exception("no more data"))
                }
            }
        }
    }

    suspend fun requestByKey(pageNo: Int): List<CallHistoryInfo> {
        printInfo { "requestByKey $pageNo" }
        // Both branches resume exactly once. A failed request resumes with an empty list, so
        // callers cannot tell it apart from having no data.
        return suspendCancellableCoroutine { cont ->
            appScope.launch(Dispatchers.IO) {
                if(pageNo == 1) withContext(Dispatchers.Main) { loading.value = true }
                processRequest { api.userCallHistory(pageNo) }.onSuccess {
                    withContext(Dispatchers.Main) { loading.value = false }
                    cont.resume(it ?: emptyList())
                }.onFailure {
                    withContext(Dispatchers.Main) { loading.value = false }
                    cont.resume(emptyList())
                }
            }
        }
    }

    private var usingCacheList: Boolean = true

    // The page after the last one in dataList, so a cached refresh goes on where the list ended.
    private var nextKey = 2
    fun clearSnapshot() {
        usingCacheList = false
    }
    /**
     * Empty until the first load sets dataList.
     */
    val snapshot: List<CallHistoryInfo> get() = dataList.value ?: emptyList()

    val pagingData: LiveData<PagingData<CallHistoryInfo>> = Pager(
        PagingConfig(
            pageSize = 1,
        )
    ) {
        dataSource()
    }.liveData
}
