package melnovio.tenacity.tas.content.ranking

import androidx.lifecycle.MutableLiveData
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.AppRankingTitleInfo
import melnovio.tenacity.tas.model.RankingTitleInfo
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.appScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val rankingTypeList = MutableLiveData<List<AppRankingTitleInfo>>()

fun requestRankingTypeList() {
    appScope.launch(Dispatchers.IO) {
        val response = processRequest {
            api.rankingTitleList()
        }
        // On failure the previous list stays published.
        response.onSuccess {
            // LiveData.value may only be set on the main thread.
            withContext(Dispatchers.Main) {
                rankingTypeList.value = processRankingTitle(it)
            }
        }
    }
}

private fun processRankingTitle(dataList: List<RankingTitleInfo>?): List<AppRankingTitleInfo> {
    if (dataList.isNullOrEmpty()) {
        return emptyList()
    }

    val firstRankingList = dataList

    val list = ArrayList<AppRankingTitleInfo>()
    // A parent with no ranges adds no entries.
    firstRankingList.forEach { firstRankingInfo ->
        firstRankingInfo.rankingRangeList?.forEach {
            list.add(
                AppRankingTitleInfo(
                    rankingId = firstRankingInfo.rankingId,
                    subRankingId = it.rankingId,
                    rankingTitle = firstRankingInfo.rankingTitle + "(${it.rankingTitle})",
                    rankingRemark = firstRankingInfo.rankingRemark
                )
            )
        }
    }
    // The sort key is subRankingId * 100 + rankingId, so sub 2 with ranking 3 gives 203. Sub-first
    // order holds only while rankingId stays below 100.
    if (list.size > 1) {
        // Order by sub ranking first, then by ranking
        list.sortBy { item ->
            item.subRankingId * 100 + item.rankingId
        }
    }

    return list
}
