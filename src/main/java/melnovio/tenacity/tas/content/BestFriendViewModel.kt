/*
 * Pages the user's best-friend list from the api and copies every loaded item into dataList, so a
 * later refresh can rebuild from that cached list instead of fetching again. The PagingSource that
 * pagingData builds reads and writes the shared usingCacheList, nextKey and dataList. Call
 * clearSnapshot before a refresh to force page 1 to come from the network. requestByKey turns the
 * callback-style request into a suspend call and drives the loading flag.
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
import melnovio.tenacity.tas.model.BestFriendInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.Scope
import core.appScope
import core.printInfo
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class BestFriendViewModel : ViewModel() {

    val loading = MutableLiveData<Boolean>()
    val dataList = MutableLiveData<List<BestFriendInfo>>()
    /**
     * When true, a refresh reuses snapshot. Each refresh sets it back to true.
     */
    private var usingCacheList = true

    // The page after the last one in dataList, so a cached refresh goes on where the list ended.
    private var nextKey = 2

    fun clearSnapshot() {
        usingCacheList = false
    }

    val snapshot: List<BestFriendInfo> get() = dataList.value ?: emptyList()

    val pagingData: LiveData<PagingData<BestFriendInfo>> =
        Pager(PagingConfig(pageSize = 1)) {
            dataSource()
        }.liveData

    private fun dataSource() = object : PagingSource<Int, BestFriendInfo>() {

        // Always 1, so a refresh restarts from page 1 (or the cache), whatever the scroll
        // position.
        override fun getRefreshKey(state: PagingState<Int, BestFriendInfo>): Int? = 1

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, BestFriendInfo> {
            return when (params) {
                is LoadParams.Refresh -> {
                    // Example: if the cache holds pages 1 to 3, nextKey stays 4 and the next
                    // append asks for page 4. A fresh fetch resets it to 2.
                    if (!usingCacheList || snapshot.isEmpty()) nextKey = 2
                    val list = if (usingCacheList) {
                        snapshot.ifEmpty { requestByKey(1) }
                    } else {
                        requestByKey(1)
                    }.also {
                        // The refreshed list replaces the cache, and the cache is switched back on
                        // for the next refresh.
                        dataList.value = it
                        loading.value = false
                        usingCacheList = true
                    }
                    // An empty first page is reported as an error, not as an empty page.
                    if (list.isEmpty()) LoadResult.Error(Exception("no more data"))
                    else LoadResult.Page(list, null, nextKey)
                }

                is LoadParams.Append -> {
                    requestByKey(params.key).run {
                        if (isEmpty()) LoadResult.Error(Exception("no more data"))
                        else {
                            val list = snapshot.toMutableList()
                            list.addAll(this)
                            dataList.value = list
                            nextKey = params.key + 1
                            // Example: an append with key 3 adds page 3 to the cache, sets nextKey
                            // to 4 and returns keys 2 and 4.
                            LoadResult.Page(this, params.key - 1, params.key + 1)
                        }
                    }
                }

                is LoadParams.Prepend -> LoadResult.Error(Exception("no more data"))
            }
        }
    }

    private suspend fun requestByKey(pageNo: Int): List<BestFriendInfo> {
        printInfo { "requestByKey $pageNo" }
        // A failure resumes with an empty list, so callers cannot tell it apart from the end of
        // the data.
        return suspendCancellableCoroutine<List<BestFriendInfo>> { cont ->
            Scope.launch(appScope, Dispatchers.IO) {
                //如果不是加载更多，就显示loading效果
                if (pageNo == 1) withContext(Dispatchers.Main) { loading.value = true }
                processRequest { api.userBestFriendList(pageNo) }.onSuccess {
                    withContext(Dispatchers.Main) { loading.value = false }
                    cont.resume(it ?: emptyList())
                }.onFailure {
                    withContext(Dispatchers.Main) { loading.value = false }
                    cont.resume(emptyList())
                }
            }
        }
    }
}
