/*
 * Loads a paged ranking list for one type and request id with the Paging library, copying every
 * loaded page into dataList so that the accumulated list can be served again as one page on a
 * later refresh. A refresh serves that cached list unless clearSnapshot was called; otherwise it
 * requests page 1. Appends request their key, extend the cached list and advance nextKey.
 * requestByKey turns the request callbacks into a suspend call and yields an empty list on
 * failure, which load reports as an error that ends paging. Separately, requestRankingTypeList
 * fetches ranking titles and flattens their sub ranges into one sorted list published through
 * rankingTypeList.
 */
package melnovio.tenacity.tas.content.ranking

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
import melnovio.tenacity.tas.model.AppRankingTitleInfo
import melnovio.tenacity.tas.model.RankingTitleInfo
import melnovio.tenacity.tas.model.RankingUserInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.appScope
import core.printInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

class RankingViewModel(
    private val typeId: Int,
    private val requestId: Int
) : ViewModel() {
    val loading = MutableLiveData<Boolean>()
    val dataList = MutableLiveData<List<RankingUserInfo>>()

    /**
     * While true, a refresh returns snapshot instead of requesting page 1. clearSnapshot turns it
     * off only until the next refresh, which sets it back to true.
     */
    private var usingCacheList = true

    // The page after the last one in dataList, so a cached refresh goes on where the list ended.
    private var nextKey = 2
    /**
     * getRefreshKey always gives 1 and the Refresh branch ignores params.key, so the initial and
     * refresh keys have no effect on which data is loaded.
     */
    val pagingData: LiveData<PagingData<RankingUserInfo>> = Pager(
        config = PagingConfig(1),
        initialKey = null,
        pagingSourceFactory = { dataSource() }
    ).liveData

    /**
     * Call this before triggering a refresh to force page 1 to be fetched again and to drop the
     * accumulated list.
     */
    fun clearSnapshot() {
        usingCacheList = false
    }

    private fun dataSource() = object : PagingSource<Int, RankingUserInfo>() {
        override fun getRefreshKey(state: PagingState<Int, RankingUserInfo>): Int = 1

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, RankingUserInfo> {
            when (params) {
                is LoadParams.Refresh -> {
                    // Reuse the cached list on refresh unless the snapshot was cleared
                    if (usingCacheList) {
                        // Serves the whole cached list as a single page that goes on after its
                        // last page, so recreating the source after clearSnapshot was not called
                        // avoids a network request.
                        val cacheList = snapshot
                        if (cacheList.isNotEmpty()) {
                            // LiveData.value may only be set on the main thread.
                            dataList.value = cacheList
                            loading.value = false
                            usingCacheList = true

                            return LoadResult.Page(cacheList, null, nextKey)
                        }
                    }

                    val list = requestByKey(1)
                    nextKey = 2
                    dataList.value = list
                    loading.value = false
                    usingCacheList = true

                    // An empty first page, whether from no data or a failed request, is reported
                    // as an Error instead of an empty Page.
                    return if (list.isEmpty()) {
                        LoadResult.Error(Exception("no more data"))
                    } else {
                        LoadResult.Page(list, null, nextKey)
                    }
                }
                is LoadParams.Append -> {
                    val key = params.key
                    val list = requestByKey(key)
                    // requestByKey returns an empty list on failure, so a network error here also
                    // stops further appends.
                    if (list.isEmpty()) {
                        return LoadResult.Error(Exception("no more data"))
                    }

                    val oldList = snapshot.toMutableList()
                    oldList.addAll(list)
                    dataList.value = oldList
                    nextKey = key + 1

                    // For example, key 3 gives prevKey 2 and nextKey 4, and sets the field nextKey
                    // to 4, so a cached refresh resumes appending at page 4.
                    return LoadResult.Page(list, key - 1, key + 1)
                }
                is LoadParams.Prepend -> {
                    return LoadResult.Error(Exception("no more data"))
                }
            }
        }
    }

    private suspend fun requestByKey(key: Int): List<RankingUserInfo> {
        printInfo { "requestByKey $key" }
        return suspendCancellableCoroutine { continuation ->
            appScope.launch(Dispatchers.IO) {
                // Only the first page shows the loading indicator. load clears it once that page
                // has arrived.
                if (key == 1) {
                    withContext(Dispatchers.Main) { loading.value = true }
                }

                val req = processRequest { api.rankingList(typeId, requestId, key) }
                req.onSuccess { response ->
                    val list = response?.rankingList ?: emptyList()
                    continuation.resume(list)
                }
                    .onFailure {
                        continuation.resume(listOf())
                    }
            }
        }
    }

    val snapshot: List<RankingUserInfo>
        get() = dataList.value ?: emptyList()

    class Factory(
        private val typeId: Int,
        private val requestId: Int
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return RankingViewModel(typeId, requestId) as T
        }
    }
}

val rankingTypeList = MutableLiveData<List<AppRankingTitleInfo>>()

fun requestRankingTypeList() {
    appScope.launch(Dispatchers.IO) {
        // On failure nothing is published, and rankingTypeList keeps its previous value.
        val response = processRequest {
            api.rankingTitleList()
        }
        response.onSuccess {
            withContext(Dispatchers.Main) {
                rankingTypeList.value = processRankingTitle(it)
            }
        }
    }
}

/**
 * Each sub range becomes one entry titled "parent(sub)" under the parent's rankingId and remark. A
 * parent with a null or empty range list contributes no entries.
 */
private fun processRankingTitle(dataList: List<RankingTitleInfo>?): List<AppRankingTitleInfo> {
    if (dataList.isNullOrEmpty()) {
        return emptyList()
    }

    val list = ArrayList<AppRankingTitleInfo>()
    dataList.forEach { firstRankingInfo ->
        firstRankingInfo.rankingRangeList?.forEach {
            list.add(
                AppRankingTitleInfo(
                    rankingId = firstRankingInfo.rankingId,
                    subRankingId = it.rankingId,
                    rankingTitleFull = firstRankingInfo.rankingTitle + "(${it.rankingTitle})",
                    rankingRemark = firstRankingInfo.rankingRemark
                )
            )
        }
    }
    // For example, sub 1 with ranking 7 gives 107 and sorts before sub 2 with ranking 5, which
    // gives 205. The key keeps this order only while rankingId stays within 0..99.
    if (list.size > 1) {
        // Order by sub ranking first, then by ranking
        list.sortBy { item ->
            item.subRankingId * 100 + item.rankingId
        }
    }

    return list
}
