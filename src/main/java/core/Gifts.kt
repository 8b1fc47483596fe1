/*
 * Keeps gift state in LiveData and runs each gift request on an IO coroutine in appScope. Callers
 * set a loading flag synchronously, then results and the cleared flag come back through postValue
 * from the background. Both send functions share one loading flag. Preloading fetches a list and
 * then downloads its resources one at a time.
 */
package core

import androidx.lifecycle.MutableLiveData
import melnovio.tenacity.tas.model.GiftInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Written on every updateSelectedGift call, even when the selected gift itself does not change.
 */
var selectedGiftInBackpack = false

/** 礼物列表正在加载 */
internal val loadingGift = MutableLiveData<Boolean>()

/** 背包里的礼物列表正在加载 */
internal val loadingBackpackGift = MutableLiveData<Boolean>()

/** 礼物列表数据 */
internal val giftList = MutableLiveData<List<GiftInfo>>()

/** 背包里的礼物列表数据 */
internal val backpackGiftList = MutableLiveData<List<GiftInfo>>()

/**
 * Shared by both send functions; only their failure paths clear it here.
 */
internal val loadingGiftSend = MutableLiveData<Boolean>()

/** 发送礼物成功事件 */
val sendGiftSuccessEvent = MutableLiveData<Any>()

/** 当前选中的礼物  */
val selectedGift = MutableLiveData<GiftInfo?>()

fun updateSelectedGift(gift: GiftInfo?, backpack: Boolean = false) {
    selectedGiftInBackpack = backpack
    // Compared by id, so selecting a gift with the same id again does not re-emit, and null to
    // null emits nothing.
    if (gift?.id != selectedGift.value?.id) {
        selectedGift.value = gift
    }
}

/** 请求礼物列表 */
internal fun requestGiftList(memberId: Int) {
    // Assigning value must happen on the main thread; the IO block below must use postValue
    // instead.
    loadingGift.value = true
    appScope.launch(Dispatchers.IO) {
        processRequest { GiftListFetch(memberId)() }
            .onSuccess {
                giftList.postValue(it)
                loadingGift.postValue(false)
            }
            .onFailure { loadingGift.postValue(false) }
    }
}

/** 请求背包里的礼物 */
internal fun requestBackpackGiftList() {
    loadingBackpackGift.value = true
    appScope.launch(Dispatchers.IO) {
        processRequest { fetchBackpackGiftList() }
            .onSuccess {
                backpackGiftList.postValue(it)
                loadingBackpackGift.postValue(false)
            }
            .onFailure { loadingBackpackGift.postValue(false) }
    }
}

internal fun requestSendGift(userId: Int, giftId: Int) {
    loadingGiftSend.value = true
    appScope.launch(Dispatchers.IO) {
        processRequest { GiftSend(userId, giftId)() }
            .onSuccess { onSendGiftSuccess(Unit) }
            .onFailure { loadingGiftSend.postValue(false) }
    }
}

/** 发送背包里的礼物 */
internal fun requestSendBackpackGift(userId: Int, giftId: Int) {
    loadingGiftSend.value = true
    appScope.launch(Dispatchers.IO) {
        processRequest { BackpackGiftSend(userId, giftId)() }
            .onSuccess { onSendGiftSuccess(Unit); BackpackGiftDispatch()(it) }
            .onFailure { loadingGiftSend.postValue(false) }
    }
}

/** 预加载礼物资源 */
internal fun preloadGiftResource() {
    appScope.launch(Dispatchers.IO) {
        processRequest { fetchSelfGiftList() }
            .onSuccess { download(it ?: emptyList()) }
            .onFailure { }
    }
}

/** 逐个下载礼物资源 */
internal suspend fun download(list: List<GiftInfo>) {
    // Each download finishes before the next one starts, because syncDownload suspends.
    list.forEach { info ->
        printInfo { "preloadGiftResource ${info.giftName} ${info.srcUrl} download start" }
        val ret = syncDownload(info)
        printInfo { "preloadGiftResource ${info.giftName} ${info.srcUrl} download result $ret" }
    }
}

/** 同步下载 */
private suspend fun syncDownload(data: GiftInfo): Boolean {
    // A gift with no srcUrl returns false without downloading; otherwise the coroutine resumes
    // only with true when the download callback fires.
    return data.srcUrl?.let {
        suspendCancellableCoroutine { continuation ->
            requireDownloadFile(it) {
                continuation.resume(true)
            }
        }
    } ?: false
}
