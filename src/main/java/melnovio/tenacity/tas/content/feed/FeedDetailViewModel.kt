package melnovio.tenacity.tas.content.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.FeedCommentInfo
import melnovio.tenacity.tas.model.FeedDetailInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.PagingItemInfo
import core.postEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

class FeedDetailViewModel : ViewModel() {
    public fun like(
        data: FeedDetailInfo
    ) {
        viewModelScope.launch {
            // A stored flag of 1 means already praised, so the request asks for the opposite state
            // and each tap toggles it.
            val isPraise = data.isPraise() == 1
            val userWant = if (isPraise) 0 else 1
            processRequest(likeRequest(data, userWant)).onSuccess {
                withContext(Dispatchers.Main) {
                    (snapshot.firstOrNull()?.data as? FeedDetailInfo)?.let {
                        // The praise count is derived from the tapped item, clamped at zero
                        val newPraiseNum = (data.dynamicPraiseNum ?: 0) + if (userWant == 1) 1 else -1
                        // With a count of 5, a like gives 6 and an unlike gives 4. An unlike at 0
                        // stays 0.
                        val newData = it.copy(isPraise = userWant, dynamicPraiseNum = maxOf(0, newPraiseNum))
                        val newList = snapshot.toMutableList()
                        // Only the head item is replaced, and a fresh list is built so that
                        // snapshot itself is never mutated.
                        newList[0] = PagingItemInfo("feed", 1, newData)
                        dataList.value = newList
                        postEvent("refreshFeedDetail")
                    }
                }
            }
        }
    }

    /**
     * Failures resume with an empty list rather than throwing, so the caller always gets a list.
     */
    public suspend fun requestByKey(pageNo: Int, lastCommentId: Int?) = suspendCancellableCoroutine<List<FeedCommentInfo>> { cont ->
        scope.log { "requestByKey $pageNo $lastCommentId" }
        viewModelScope.launch {
            processRequest {
                // A null lastCommentId is sent as 0.
                api.feedCommentList(feedId, lastCommentId ?: 0, pageNo)
            }.onSuccess {
                withContext(Dispatchers.Main) {
                    loading.value = false
                }
                cont.resume(it?.content ?: emptyList())
            }.onFailure {
                withContext(Dispatchers.Main) {
                    loading.value = false
                }
                cont.resume(emptyList<FeedCommentInfo>())
            }
        }
    }
}
