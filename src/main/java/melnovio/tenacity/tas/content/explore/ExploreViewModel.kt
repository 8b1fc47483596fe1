/*
 * Supplies the explore list as paged data and keeps an accumulated copy of every loaded user in
 * dataList, which the say-hello methods read and update. A PagingSource keyed by page number plus
 * a user id fetches pages through requestByKey. That function turns a request run in appScope into
 * a suspending call that yields an empty list on failure. A refresh reuses the accumulated copy
 * unless clearSnapshot was called first, and appends add to it. The say-hello methods mark a user
 * as greeted in dataList and fire exploreUIRefreshEvent so observers redraw.
 */
package melnovio.tenacity.tas.content.explore

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.cachedIn
import androidx.paging.liveData
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.UserInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.selfInfo
import core.appScope
import core.printInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * Holds the id of the user whose say-hello request is running and goes back to null when that
 * request ends, whether it succeeded or failed.
 */
val loadingSayHello = MutableLiveData<Int>()

class ExploreViewModel : ViewModel() {
    val loading = MutableLiveData<Boolean>()

    val dataList = MutableLiveData<List<UserInfo>>()

    // When true, the next refresh serves the current snapshot instead of making a request, unless
    // the snapshot is empty; every refresh sets it back to true.
    private var usingCacheList = true

    val snapshot get() = dataList.value ?: listOf()

    // Makes only the next refresh request page 1 afresh; the old list is not cleared here and is
    // replaced when that refresh finishes.
    fun clearSnapshot() {
        usingCacheList = false
    }

    // Cached, so the tab's view created again can take the same data once more.
    val pagingData: LiveData<PagingData<UserInfo>> =
        Pager(
            PagingConfig(
                pageSize = 1
            )
        ) {
            dataSource()
        }.liveData.cachedIn(viewModelScope)

    // The key pairs a page number with the last user id seen before that page, and both are passed
    // to the list request.
    private fun dataSource() =
        object : PagingSource<Pair<Int, Int?>, UserInfo>() {
            // Invalidation restarts at page 1 with no user id; the Refresh branch below also
            // ignores the key and uses page 1.
            override fun getRefreshKey(state: PagingState<Pair<Int, Int?>, UserInfo>) =
                1 to null

            override suspend fun load(params: LoadParams<Pair<Int, Int?>>): LoadResult<Pair<Int, Int?>, UserInfo> {
                return when (params) {
                    is LoadParams.Append -> {
                        val nextPageNo = params.key.first
                        val nextPageUserId = params.key.second // last userId before next page
                        val dataList = requestByKey(nextPageNo, nextPageUserId)
                        // An empty page stops appending with an error result rather than a last
                        // page, and dataList is left as it was.
                        if (dataList.isEmpty()) {
                            LoadResult.Error(Exception("no more data"))
                        } else {
                            // The page is added to the running list, and the keys are read back
                            // from that list, so nextKey carries the last id loaded so far; after
                            // page 2 ends at user 57 the next key is 3 to 57.
                            val newList = snapshot.toMutableList().apply {
                                addAll(dataList)
                            }
                            this@ExploreViewModel.dataList.value = newList
                            LoadResult.Page(
                                dataList,
                                prevKey = (nextPageNo - 1) to this@ExploreViewModel.dataList.value?.firstOrNull()?.userId, // first userId loaded so far
                                nextKey = (nextPageNo + 1) to this@ExploreViewModel.dataList.value?.lastOrNull()?.userId, // last userId loaded so far
                            )
                        }
                    }
                    is LoadParams.Refresh -> {
                        val pageNo = 1
                        val lastUserId = null
                        // With the flag set and a non-empty snapshot, no request is made and the
                        // same users come back as page 1.
                        val dataList = if (usingCacheList) {
                            snapshot.ifEmpty {
                                requestByKey(pageNo, lastUserId)
                            }
                        } else requestByKey(pageNo, lastUserId)
                        // Rows with userId -99 are dropped before one is inserted at the top for
                        // gender 1, so refreshing from the cached snapshot never stacks more than
                        // one such row.
                        val newList = ArrayList(dataList).apply {
                            removeAll { it.userId == -99 }
                            if (selfInfo?.gender == 1) {
                                add(0, UserInfo(-99, -99, -99))
                            }
                        }
                        this@ExploreViewModel.dataList.value = newList
                        loading.value = false
                        usingCacheList = true
                        // Emptiness is checked on the fetched list, so a lone inserted -99 row
                        // still gives an error result, though dataList already holds it.
                        if (dataList.isEmpty()) {
                            LoadResult.Error(Exception("no more data"))
                        } else {
                            LoadResult.Page(
                                newList,
                                prevKey = 0 to null,
                                nextKey = (pageNo + 1) to this@ExploreViewModel.dataList.value?.lastOrNull()?.userId, // last userId loaded so far
                            )
                        }
                    }
                    is LoadParams.Prepend -> LoadResult.Error(Exception("no more data"))
                }
            }
        }

    // Launches the request on the IO dispatcher in appScope and resumes the caller with its
    // result. A null result and a failure both resume with an empty list, which the pager treats
    // as no more data. In either outcome, loading is cleared on the main thread before resuming.
    private suspend fun requestByKey(pageNo: Int, lastUserId: Int?): List<UserInfo> {
        printInfo { "requestByKey $pageNo $lastUserId" }
        return suspendCancellableCoroutine { cont ->
            appScope.launch(Dispatchers.IO) {
                if (pageNo == 0) {
                    withContext(Dispatchers.Main) {
                        loading.value = true
                    }
                }
                processRequest { api.exploreList(lastUserId, pageNo) }.onSuccess {
                    withContext(Dispatchers.Main) {
                        loading.value = false
                    }
                    cont.resume(it.orEmpty())
                }.onFailure {
                    withContext(Dispatchers.Main) {
                        loading.value = false
                    }
                    cont.resume(listOf())
                }
            }
        }
    }

    // Runs only when selfInfo has gender 2 and the target id is non-null. loadingSayHello is set
    // before the request and cleared on both success and failure. On success, that user's
    // chatUpStatus becomes 1 in dataList and exploreUIRefreshEvent gets a new object so observers
    // fire.
    fun sayHelloByGirl(userId: Int?, helloId: Int) {
        if (userId == null) return
        if (selfInfo?.gender != 2) {
            return
        }
        loadingSayHello.value = userId
        appScope.launch(Dispatchers.Main) {
            processRequest { api.sayHelloByGirl(userId, helloId) }.onSuccess {
                withContext(Dispatchers.Main) {
                    // A new list of copies replaces the old one so LiveData observers see a
                    // change; the paged data itself is not edited.
                    val list = dataList.value.orEmpty().toMutableList()
                    dataList.value = list.map {
                        if (it.userId == userId) it.copy(chatUpStatus = 1) else it
                    }
                    exploreUIRefreshEvent.value = Any()
                    loadingSayHello.value = null
                }
            }
            .onFailure {
                withContext(Dispatchers.Main) {
                    loadingSayHello.value = null
                }
            }
        }
    }

    // Same flow as sayHelloByGirl, but only for gender 1, and the request takes only the user id.
    fun sayHelloByBoy(userId: Int?) {
        if (userId == null) return
        if (selfInfo?.gender != 1) {
            return
        }
        loadingSayHello.value = userId
        appScope.launch(Dispatchers.Main) {
            processRequest { api.sayHelloByBoy(userId) }.onSuccess {
                withContext(Dispatchers.Main) {
                    val list = dataList.value.orEmpty().toMutableList()
                    dataList.value = list.map {
                        if (it.userId == userId) it.copy(chatUpStatus = 1) else it
                    }
                    exploreUIRefreshEvent.value = Any()
                    loadingSayHello.value = null
                }
            }
                .onFailure {
                    withContext(Dispatchers.Main) {
                        loadingSayHello.value = null
                    }
                }
        }
    }

    // Carries no data; each new Any() only tells observers to redraw after a greeting.
    val exploreUIRefreshEvent = MutableLiveData<Any>()
}
