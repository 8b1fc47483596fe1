/*
 * Loads a room's following or follower users page by page for a Paging 3 LiveData stream, and
 * mirrors every loaded user into dataList so the accumulated list can be read back as a snapshot.
 * A refresh reuses that snapshot unless clearSnapshot was called first; otherwise it fetches page
 * 1. Appends fetch the next page number and add the result to the snapshot. Network calls run on
 * an IO coroutine in appScope and hand their list back through a suspended continuation.
 */
package melnovio.tenacity.tas.content.user

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.liveData
import androidx.paging.PagingSource
import androidx.paging.PagingState

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.UserInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest

import core.appScope
import core.printInfo

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * refType: following / follower
 */
class AtvUserViewModel(val roomNo: Int, val refType: String) : ViewModel() {

    val loading = MutableLiveData<Boolean>()
    val dataList = MutableLiveData<List<UserInfo>>()

    /**
     * clearSnapshot sets this to false so the next refresh refetches page 1. Each refresh sets it
     * back to true, so the flag lasts for one refresh only.
     */
    private var usingCacheList = true
    /**
     * load never reads the requested load size, so each page is one server page number whatever
     * pageSize says.
     */
    val pagingData = Pager(PagingConfig(pageSize = 1)) { dataSource() }.liveData

    fun clearSnapshot() {
        usingCacheList = false
    }

    fun getSnapshot(): List<UserInfo> = dataList.value ?: emptyList()

    private fun dataSource() = object : PagingSource<Int, UserInfo>() {
        // Every refresh restarts at page 1, whatever position the list was at.
        override fun getRefreshKey(state: PagingState<Int, UserInfo>): Int? = 1

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, UserInfo> {
            return when (params) {
                is LoadParams.Refresh -> {
                    val list = if (usingCacheList) {
                        val old = getSnapshot()
                        if (old.isNullOrEmpty()) {
                            requestByKey(1)
                        } else {
                            old
                        }
                    } else {
                        requestByKey(1)
                    }

                    dataList.value = list
                    loading.value = false
                    usingCacheList = true

                    // An empty first page is reported as an error rather than an empty Page.
                    if (list.isNullOrEmpty()) {
                        LoadResult.Error(Exception("no more data"))
                    } else {
                        // Page 1 gets prevKey 0 and nextKey 2, so the first append asks for page
                        // 2.
                        LoadResult.Page(list, 0, 2)
                    }
                }

                is LoadParams.Append<Int> -> {
                    val list = requestByKey(params.key)
                    if (list.isNullOrEmpty()) {
                        return LoadResult.Error(Exception("no more data"))
                    }
                    val old = getSnapshot().toMutableList()
                    old.addAll(list)
                    dataList.value = old
                    // An append with key 3 yields prevKey 2 and nextKey 4. Any prepend just
                    // returns an error.
                    LoadResult.Page(list, params.key - 1, params.key + 1)
                }

                is LoadParams.Prepend<Int> -> LoadResult.Error(Exception("no more data"))
            }

        }

    }

    /**
     * Any refType other than "following" selects the follower list. A failed request resumes with
     * an empty list, which load treats as the end of the data.
     */
    private suspend fun requestByKey(page: Int) = suspendCancellableCoroutine<List<UserInfo>> { cont ->
        printInfo { "requestByKey $page" }

        appScope.launch(Dispatchers.IO) {
            val result = processRequest {
                if (refType == "following") {
                    api.userFollowingList(roomNo, page)
                } else {
                    api.userFollowerList(roomNo, page)
                }
            }
            result.onSuccess {
                withContext(Dispatchers.Main) {
                    loading.value = false
                }
                cont.resume(it?.content ?: emptyList())
            }.onFailure {
                withContext(Dispatchers.Main) {
                    loading.value = false
                }
                cont.resume(emptyList())
            }
        }
    }


    class Factory(private val roomNo: Int, private val refType: String) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds an AtvUserViewModel for the given room and refType.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>) = AtvUserViewModel(roomNo, refType) as T
    }
}
