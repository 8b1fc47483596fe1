/*
 * Supplies a paged list of users awaiting a reply, keeping its own copy of every loaded item in
 * dataList alongside the Paging flow. Each refresh either reuses that held list or fetches page 1,
 * and each append fetches one page, adds it to dataList and advances nextKey. Calling
 * clearSnapshot before a refresh forces page 1 to be fetched again, and the flag returns to true
 * once the refresh finishes. requestByKey turns the request into a suspend call and toggles
 * loading.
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
import melnovio.tenacity.tas.model.NoReplyYetUserInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.appScope
import core.printInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class NoReplyYetUserViewModel : ViewModel() {

    val loading: MutableLiveData<Boolean> = MutableLiveData()

    val dataList: MutableLiveData<List<NoReplyYetUserInfo>> = MutableLiveData()

    // When true, a refresh reuses the current list instead of requesting the first page again
    internal var usingCacheList = true

    // The page after the last one in dataList, so a cached refresh goes on where the list ended.
    private var nextKey = 2

    fun clearSnapshot() {
        usingCacheList = false
    }

    val snapshot: List<NoReplyYetUserInfo>
        get() = dataList.value ?: listOf()

    /**
     * load never reads loadSize from this config; each key maps to one whole server page, whatever
     * its length.
     */
    val pagingData: LiveData<PagingData<NoReplyYetUserInfo>> = Pager(PagingConfig(pageSize = 1), null) {
        dataSource()
    }.liveData

    private fun dataSource(): PagingSource<Int, NoReplyYetUserInfo> {
        return object : PagingSource<Int, NoReplyYetUserInfo>() {
            /**
             * The Refresh branch ignores params.key and chooses between the held list and page 1
             * only by usingCacheList.
             */
            override fun getRefreshKey(state: PagingState<Int, NoReplyYetUserInfo>): Int? {
                return 1
            }

            override suspend fun load(params: LoadParams<Int>): LoadResult<Int, NoReplyYetUserInfo> {
                when (params) {
                    is LoadParams.Refresh -> {
                        val usingList = usingCacheList
                        // After appends of pages 2 and 3, nextKey is 4, so a cached refresh keeps
                        // 4 and the next append asks for page 4, while a fresh or empty refresh
                        // starts again at 2.
                        if (!usingList || snapshot.isEmpty()) nextKey = 2
                        val list = if (usingList) {
                            if (snapshot.isEmpty()) {
                                requestByKey(1)
                            } else {
                                snapshot
                            }
                        } else {
                            requestByKey(1)
                        }
                        dataList.value = list
                        loading.value = false
                        // Reset so later refreshes reuse the list unless clearSnapshot is called
                        // again.
                        usingCacheList = true
                        if (list.isEmpty()) {
                            // An empty first page is reported as an Error with the "no more data"
                            // message rather than as an empty Page.
                            return LoadResult.Error(Exception("no more data"))
                        }
                        // The next append asks for the page after the last one held.
                        return LoadResult.Page(list, null, nextKey)
                    }

                    is LoadParams.Append -> {
                        val list = requestByKey(params.key)
                        if (list.isEmpty()) {
                            return LoadResult.Error(Exception("no more data"))
                        }
                        val newList = snapshot.toMutableList()
                        newList.addAll(list)
                        dataList.value = newList
                        nextKey = params.key + 1
                        // An append with key 3 yields prevKey 2 and nextKey 4; prevKey is never
                        // followed, since Prepend always returns an error.
                        return LoadResult.Page(list, params.key - 1, params.key + 1)
                    }

                    is LoadParams.Prepend -> {
                        return LoadResult.Error(Exception("no more data"))
                    }
                }
            }
        }
    }

    /**
     * Only page 1 sets loading to true, and both outcomes set it back to false on the main thread
     * before resuming cont.
     */
    suspend fun requestByKey(pageNo: Int): List<NoReplyYetUserInfo> {
        printInfo { "requestByKey $pageNo" }
        // Failures resolve to an empty list rather than an exception
        return suspendCancellableCoroutine<List<NoReplyYetUserInfo>> { cont ->
            appScope.launch(Dispatchers.IO) {
                if (pageNo == 1) {
                    withContext(Dispatchers.Main) {
                        loading.value = true
                    }
                }
                processRequest {
                    api.userNoReplyYetUserList(pageNo)
                }.onSuccess {
                    withContext(Dispatchers.Main) {
                        loading.value = false
                    }
                    // A null success body becomes an empty list, which load treats as the end of
                    // the data.
                    cont.resume(it ?: listOf())
                }.onFailure {
                    withContext(Dispatchers.Main) {
                        loading.value = false
                    }
                    cont.resume(listOf())
                }
            }
        }
    }
}
