/*
 * Serves a paged list of SelfInviteUserInCoinInfo records to the UI through Paging 3 LiveData,
 * while dataList keeps a running copy of every loaded item. A refresh reuses that copy when it is
 * non-empty and caching is allowed; otherwise it fetches from key 0. Appends fetch using the last
 * item's recordId and add the results to the copy. Network calls run on appScope and return their
 * result through a suspended continuation. Call clearSnapshot() before a refresh to force a new
 * fetch.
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
import melnovio.tenacity.tas.model.SelfInviteUserInCoinInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

import core.appScope
import core.printInfo

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class ListInviteInCoinsViewModel : ViewModel() {

    val loading = MutableLiveData<Boolean>()

    val dataList = MutableLiveData<List<SelfInviteUserInCoinInfo>>()

    // A refresh reuses the cached list unless clearSnapshot() was called
    private var usingCacheList = true
    /**
     * Holds the accumulated items, or an empty list before dataList has a value.
     */
    val snapshot: List<SelfInviteUserInCoinInfo>
        get() = dataList.value ?: listOf()

    /**
     * Each invalidation calls dataSource() for a new source, but all sources share usingCacheList
     * and dataList.
     */
    val pagingData: LiveData<PagingData<SelfInviteUserInCoinInfo>> =
        Pager(PagingConfig(pageSize = 1)) { dataSource() }.liveData

    fun clearSnapshot() {
        usingCacheList = false
    }

    private fun dataSource(): PagingSource<Int, SelfInviteUserInCoinInfo> {
        return object : PagingSource<Int, SelfInviteUserInCoinInfo>() {
            override fun getRefreshKey(state: PagingState<Int, SelfInviteUserInCoinInfo>): Int? {
                // The Refresh branch ignores its key and always starts from 0.
                return 0
            }

            override suspend fun load(params: LoadParams<Int>): LoadResult<Int, SelfInviteUserInCoinInfo> {
                when (params) {
                    is LoadParams.Refresh -> {
                        val list = if (usingCacheList) {
                            snapshot.ifEmpty {
                                requestByKey(0)
                            }
                        } else {
                            requestByKey(0)
                        }
                        dataList.value = list
                        loading.value = false
                        // Restores caching, so only the single refresh after clearSnapshot()
                        // bypasses the copy.
                        usingCacheList = true
                        // An empty result ends loading with an Error rather than an empty page.
                        return if (list.isEmpty()) {
                            LoadResult.Error(Exception("no more data"))
                        } else {
                            LoadResult.Page(
                                data = list,
                                prevKey = null,
                                nextKey = list.lastOrNull()?.recordId,
                            )
                        }
                    }
                    is LoadParams.Prepend -> {
                        // The list never grows at the front.
                        return LoadResult.Error(Exception("no more data"))
                    }
                    is LoadParams.Append -> {
                        val list = requestByKey(params.key)
                        return if (list.isEmpty()) {
                            LoadResult.Error(Exception("no more data"))
                        } else {
                            // Builds a new list so observers receive a new value containing old
                            // plus new items.
                            dataList.value = snapshot.toMutableList().apply { addAll(list) }
                            LoadResult.Page(
                                data = list,
                                prevKey = list.firstOrNull()?.recordId,
                                nextKey = list.lastOrNull()?.recordId,
                            )
                        }
                    }
                }
            }
        }
    }

    private suspend fun requestByKey(lastId: Int): List<SelfInviteUserInCoinInfo> {
        printInfo { "requestByKey $lastId" }
        // Bridges the job launched on appScope, which is not cancelled together with this
        // coroutine.
        return suspendCancellableCoroutine {
            appScope.launch(Dispatchers.IO) {
                val result = processRequest { api.myInviteUsersInCoinList(lastId) }
                result.onSuccess { data ->
                    withContext(Dispatchers.Main) {
                        loading.value = false
                    }
                    // Null data becomes an empty list, which load treats as the end.
                    it.resume(data ?: emptyList())
                }.onFailure { _ ->
                    withContext(Dispatchers.Main) {
                        loading.value = false
                    }
                    // A failed request also yields an empty list, so an error looks the same as
                    // the end of the data.
                    it.resume(emptyList())
                }
            }
        }
    }

}
