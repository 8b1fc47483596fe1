/*
 * Feeds a paged list of system messages to the UI and keeps every page loaded so far in dataList
 * as a snapshot. Each refresh either reuses that snapshot or fetches page 1, and each append
 * fetches the page held in its key and adds it to the snapshot. nextKey records where appends left
 * off, so a refresh served from the snapshot continues at the right page. requestByKey runs each
 * request in appScope and hands the list back to the suspended load.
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
import melnovio.tenacity.tas.model.SysMessageItemInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.Scope
import core.appScope
import core.printInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class SysMessageViewModel : ViewModel() {

    /**
     * Set to true only while page 1 is being fetched, and back to false when any request ends and
     * after each refresh.
     */
    val loading = MutableLiveData<Boolean>()
    val dataList = MutableLiveData<List<SysMessageItemInfo>>()
    /**
     * While true, a refresh reuses dataList instead of fetching. Refresh sets it back to true, so
     * clearSnapshot affects only the next refresh.
     */
    internal var usingCacheList = true

    // The page after the last one in dataList, so a cached refresh goes on where the list ended.
    private var nextKey = 2

    /**
     * A page size of 1, and every invalidation builds a fresh source through dataSource.
     */
    val pagingData: LiveData<PagingData<SysMessageItemInfo>> =
        Pager(PagingConfig(1)) { dataSource() }
            .liveData

    fun clearSnapshot() {
        usingCacheList = false
    }

    fun getSnapshot() = dataList.value ?: listOf()

    private fun dataSource() = object : PagingSource<Int, SysMessageItemInfo>() {

        // Always 1, though the Refresh branch never reads params.key.
        override fun getRefreshKey(state: PagingState<Int, SysMessageItemInfo>): Int = 1

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, SysMessageItemInfo> {
            when (params) {
                is LoadParams.Refresh -> {
                    // A fresh fetch makes the next append ask for page 2, while a cached list that
                    // reached page 3 keeps nextKey at 4.
                    if (!usingCacheList || getSnapshot().isEmpty()) nextKey = 2
                    val list = if (usingCacheList) {
                        getSnapshot().ifEmpty {
                            requestByKey(1)
                        }
                    } else {
                        requestByKey(1)
                    }
                    dataList.value = list
                    loading.value = false
                    usingCacheList = true
                    return if (list.isEmpty()) {
                        // An empty result, including a failed request, is reported as an error so
                        // paging stops.
                        LoadResult.Error(Exception("no more data"))
                    } else {
                        // The next append asks for the page after the last one held.
                        LoadResult.Page(list, null, nextKey)
                    }
                }

                is LoadParams.Append -> {
                    val key = params.key
                    val list = requestByKey(key)
                    return if (list.isEmpty()) {
                        LoadResult.Error(Exception("no more data"))
                    } else {

                        val newList = getSnapshot().toMutableList()
                        newList.addAll(list)
                        dataList.value = newList
                        // Appending page 3 sets nextKey to 4, so a later cached refresh resumes at
                        // page 4.
                        nextKey = key + 1

                        // The previous key for page 2 is 1, but Prepend always returns an error.
                        LoadResult.Page(list, key - 1, key + 1)
                    }
                }

                is LoadParams.Prepend -> {
                    return LoadResult.Error(Exception("no more data"))
                }
            }
        }
    }

    internal suspend fun requestByKey(pageNo: Int): List<SysMessageItemInfo> {
        printInfo { "requestByKey $pageNo" }
        // The launched coroutine resumes this suspended call once the request finishes.
        return suspendCancellableCoroutine { continuation ->
            Scope.launch(appScope, Dispatchers.IO) {
                if (pageNo == 1) {
                    withContext(Dispatchers.Main) { loading.value = true }
                }
                val result = processRequest { api.sysMessageList(pageNo) }
                result.onSuccess {
                        withContext(Dispatchers.Main) { loading.value = false }
                        val list = it?.content ?: listOf()
                        continuation.resumeWith(Result.success(list))
                    }
                    .onFailure {
                        withContext(Dispatchers.Main) { loading.value = false }

                        // A failure resumes with an empty list rather than an exception, so load
                        // treats it the same as having no more data.
                        continuation.resumeWith(Result.success(listOf()))
                    }
            }
        }
    }
}
