/*
 * Keeps the current user's invite list for a paged screen, loading it from the api and serving it
 * as one Paging page. On refresh, the Pager's source reuses the stored snapshot unless
 * clearSnapshot was called first. It then writes the result to dataList and sets loading to false.
 * requestByKey turns the background request into a suspend call that resumes with the list, or
 * with an empty list on failure.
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
import melnovio.tenacity.tas.model.SelfInviteUserInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.Scope
import core.appScope
import core.printInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

class ListInviteUserViewModel : ViewModel() {
    val loading = MutableLiveData<Boolean>()

    val dataList = MutableLiveData<List<SelfInviteUserInfo>>()

    // When set, a refresh reuses the last loaded list instead of requesting it again
    private var usingCacheList = true

    /**
     * Call this before a refresh to force a new request; load sets the flag back to true after
     * that refresh.
     */
    fun clearSnapshot() {
        usingCacheList = false
    }

    val snapshot: List<SelfInviteUserInfo>
        get() = dataList.value.orEmpty()

    /**
     * pageSize matters little here, because a refresh returns the whole list as one page.
     */
    val pagingData: LiveData<PagingData<SelfInviteUserInfo>> = Pager(
        PagingConfig(pageSize = 1),
        null,
        pagingSourceFactory = { dataSource() }
    ).liveData

    // Single-page source: a refresh loads the whole list, appending and prepending yield nothing
    private fun dataSource() =
        object : PagingSource<Int, SelfInviteUserInfo>() {
            // Refresh always restarts at key 0, and load ignores the key anyway.
            override fun getRefreshKey(state: PagingState<Int, SelfInviteUserInfo>): Int? =
                0

            override suspend fun load(params: LoadParams<Int>):
                    LoadResult<Int, SelfInviteUserInfo> {
                return when (params) {
                    is LoadParams.Refresh -> {
                        // Example: with 5 stored items and the flag set, those 5 are reused; with
                        // an empty store, a request is made even though the flag is set.
                        val list = if (usingCacheList) {
                            snapshot.ifEmpty { requestByKey(1) }
                        } else {
                            requestByKey(1)
                        }
                        dataList.value = list
                        loading.value = false
                        usingCacheList = true
                        // An empty result is reported as a load error, not as an empty page.
                        if (list.isEmpty()) {
                            LoadResult.Error(Exception("no more data"))
                        } else {
                            // prevKey 0 and nextKey 2 let Paging ask for prepend and append, which
                            // the branches below answer with errors.
                            LoadResult.Page(list, 0, 2)
                        }
                    }

                    is LoadParams.Append -> {
                        LoadResult.Error(Exception("no more data"))
                    }

                    is LoadParams.Prepend -> {
                        LoadResult.Error(Exception("no more data"))
                    }
                }
            }
        }

    private suspend fun requestByKey(key: Int): List<SelfInviteUserInfo> {
        // The key is only logged; the api call takes no page argument.
        printInfo { "requestByKey $key" }
        // The request runs in appScope on the IO dispatcher rather than in the caller's scope. The
        // suspended load resumes only from the success or failure callback.
        return suspendCancellableCoroutine { continuation ->
            Scope.launch(
                appScope, Dispatchers.IO
            ) {
                processRequest { api.myInviteUsers() }
                    .onSuccess { list ->
                        withContext(Dispatchers.Main) {
                            loading.value = false
                        }
                        continuation.resume(list.orEmpty())
                    }
                    .onFailure {
                        withContext(Dispatchers.Main) {
                            loading.value = false
                        }
                        continuation.resume(emptyList())
                    }
            }
        }
    }
}
