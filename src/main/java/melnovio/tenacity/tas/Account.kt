/*
 * Holds the signed-in account's session state and runs the account requests. The token, id and
 * profile are each read from disk on first use, kept in memory, and written back by the store and
 * clear functions. LiveData fields publish the profile, coins, countdown and loading flags. Each
 * request function sets its flag on the calling thread, then runs the call on an IO coroutine in
 * appScope and passes success or failure to a handler. Sign-out and account removal both end by
 * clearing local data and reopening the sign-in screen.
 */
package melnovio.tenacity.tas

import melnovio.tenacity.tas.content.AtvSignIn
import melnovio.tenacity.tas.content.conversation.clearConversationDataList
import melnovio.tenacity.tas.model.AccountInfo
import melnovio.tenacity.tas.model.AppConfigInfo
import melnovio.tenacity.tas.model.SelfCoinInfo
import melnovio.tenacity.tas.model.UserPictureInfo
import melnovio.tenacity.tas.model.UserVideoInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.SignalSDK
import core.activityFinishAll
import core.activityList
import core.appAndroidId
import core.appOaId
import core.appScope
import core.fromJson
import core.getJsonString
import core.initializeBytedanceAppLog
import core.readByDisk
import core.stopKeepAliveTask
import core.writeToDisk
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * In-memory copy of the stored token; null means not loaded yet or cleared, so the next read goes
 * back to disk.
 */
internal var cachedToken: String? = null

internal var cachedSelfId: Int? = null

/**
 * Returns the cached token, else reads disk and caches only a found value, so a missing token is
 * looked up again on every access.
 */
internal val selfToken: String? get() {
    if (cachedToken != null) return cachedToken
    val token: String? = readByDisk("accountToken")
    if (token != null) cachedToken = token
    return token
}

/**
 * Same lazy pattern as the token; a stored value that is not a valid integer yields null and is
 * not cached.
 */
internal val selfId: Int? get() {
    if (cachedSelfId != null) return cachedSelfId
    val id: Int? = readByDisk("selfId")?.toIntOrNull()
    if (id != null) cachedSelfId = id
    return id
}

/**
 * Updates memory and disk together so later reads of selfToken and selfId agree even after the
 * in-memory cache is reset.
 */
internal fun storeAccount(token: String, id: Int) {
    cachedToken = token
    cachedSelfId = id
    writeToDisk("accountToken", token)
    writeToDisk("selfId", id.toString())
}

val selfCoins: MutableLiveData<SelfCoinInfo> = MutableLiveData()

val self: MutableLiveData<AccountInfo> = MutableLiveData()

private var cachedSelfInfo: AccountInfo? = null

internal val selfInfo: AccountInfo? get() {
    if (cachedSelfInfo != null) return cachedSelfInfo
    val info: AccountInfo? = fromJson(readByDisk("selfInfo"), AccountInfo::class.java)
    if (info != null) cachedSelfInfo = info
    return info
}

/**
 * Sets value directly, so this has to run on the main thread.
 */
internal fun initializeSelfInfo() {
    self.value = selfInfo
}

/**
 * Caches at once and posts to self on the main dispatcher, so any thread may call this; a null
 * info is persisted as an empty string.
 */
internal fun storeSelfInfo(info: AccountInfo?) {
    cachedSelfInfo = info
    appScope.launch(Dispatchers.Main) {
        self.value = info
    }
    writeToDisk("selfInfo", info?.getJsonString() ?: "")
}

internal val smsCodeCountdown: MutableLiveData<Int> = MutableLiveData()

private var smsCodeCountdownJob: Job? = null

// Counts down from 60, one step per second, until it reaches 0; a new countdown ends the one before
internal fun startSmsCodeCountdown() {
    smsCodeCountdownJob?.cancel()
    smsCodeCountdownJob = appScope.launch(Dispatchers.Main) {
        smsCodeCountdown.value = 60
        // Observers see 60 and then 59 at once, because the decrement comes before the first
        // delay; reaching 0 takes 60 steps, about 60 seconds.
        while (smsCodeCountdown.value!! > 0) {
            smsCodeCountdown.value = smsCodeCountdown.value!! - 1
            delay(1000)
        }
    }
}

internal val sendSmsCodeLoading: MutableLiveData<Boolean> = MutableLiveData()

fun requestSmsCode(phone: String) {
    // Ignores further calls while a send is in flight; the flag is set on the calling thread
    // before the IO work starts.
    if (sendSmsCodeLoading.value == true) return
    sendSmsCodeLoading.value = true
    appScope.launch(Dispatchers.IO) {
        processRequest { registerSmsCode(phone) }
            .onSuccess { restartSmsCodeCountdown(it) }
            .onFailure { handleSmsCodeResult(it) }
    }
}

internal val signInEvent: MutableLiveData<Any> = MutableLiveData()

internal val signInProcessing: MutableLiveData<Boolean> = MutableLiveData()

internal val genderProcessing: MutableLiveData<Boolean> = MutableLiveData()

fun requestSignIn(phone: String, code: String) {
    signInProcessing.value = true
    // Passes the foreground activity, which is null when no activity is tracked.
    initializeBytedanceAppLog(activityList.lastOrNull())
    appScope.launch(Dispatchers.IO) {
        delay(300L)
        println("App started request sign in androidId $appAndroidId")
        println("App started request sign in oaId $appOaId")
        processRequest { signIn(phone, code) }
            .onSuccess { handleSignIn(it!!) }
            .onFailure { resetSignInProcessing(it) }
    }
}

fun requestSelectGender(gender: Int, code: String) {
    genderProcessing.value = true
    appScope.launch(Dispatchers.IO) {
        processRequest { requestGenderUpdate(gender, code) }
            .onSuccess { selectGenderOutcome() }
            .onFailure { setGenderProcessingOff() }
    }
}

internal val refreshSelfLoading: MutableLiveData<Boolean> = MutableLiveData()

/**
 * No request is made without a session; an empty token, as written by clearSelfInfo, counts as
 * signed out.
 */
fun requestRefreshSelfInfo() {
    val token = selfToken
    if (token.isNullOrEmpty()) return
    refreshSelfLoading.value = true
    appScope.launch(Dispatchers.IO) {
        processRequest { requestSelfInfoResult() }
            .onSuccess { applySelfInfo(it!!) }
            .onFailure { clearSelfInfoLoading() }
    }
}

internal val refreshSelfCoinsLoading: MutableLiveData<Boolean> = MutableLiveData()

/**
 * The request and its result handling both live inside requestSelfCoinsOutcome.
 */
fun requestSelfCoins() {
    refreshSelfCoinsLoading.value = true
    appScope.launch(Dispatchers.IO) {
        requestSelfCoinsOutcome()
    }
}

/**
 * Must run on the main thread because it sets LiveData values directly; disk entries are
 * overwritten with empty strings rather than removed.
 */
internal fun clearSelfInfo() {
    cachedToken = null
    cachedSelfId = null
    cachedSelfInfo = null
    writeToDisk("accountToken", "")
    writeToDisk("selfId", "")
    writeToDisk("selfInfo", "")
    self.value = null
    selfCoins.value = null
    clearConversationDataList()
}

// Notifies the server, drops local account data and returns to the sign-in screen
internal fun signOut() {
    // The logout result is not checked, so local data is cleared after the call returns whatever
    // its outcome.
    appScope.launch(Dispatchers.Main) {
        withContext(Dispatchers.IO) {
            signOutRequest()
        }
        SignalSDK.disconnect()
        clearSelfInfo()
        stopKeepAliveTask()
        // Sign-in is launched from the last tracked activity before activityFinishAll closes the
        // others; with no tracked activity nothing is launched.
        activityList.lastOrNull()?.let {
            it.startActivity(Intent(it, AtvSignIn::class.java))
        }
        activityFinishAll()
    }
}

/**
 * Local data is cleared only when the removal request succeeds.
 */
fun writeOff() {
    appScope.launch(Dispatchers.IO) {
        writeOffRequest()
            .onSuccess { writeOffAndExit() }
    }
}

val appConfig: MutableLiveData<AppConfigInfo> = MutableLiveData()

fun requestAppVersion() {
    appScope.launch(Dispatchers.IO) {
        processRequest { requestAppVersionResult() }
            .onSuccess { storeAppVersion(it!!) }
    }
}

val usersPictures: MutableLiveData<Map<Int, List<UserPictureInfo>>> = MutableLiveData()

val usersVideos: MutableLiveData<Map<Int, List<UserVideoInfo>>> = MutableLiveData()

fun requestUserPictures(userId: Int) {
    appScope.launch(Dispatchers.IO) {
        processRequest { requestUserPictureList(userId) }
            .onSuccess { storeUserPictures(userId, it) }
    }
}

fun requestUserVideos(userId: Int) {
    appScope.launch(Dispatchers.IO) {
        processRequest { requestUserVideoList(userId) }
            .onSuccess { storeUserVideos(userId, it) }
    }
}

suspend fun signOutRequest() = processRequest { api.logout() }

suspend fun writeOffRequest() = processRequest { api.userWriteOff() }

/**
 * Clears the local session on the main thread and returns to the sign-in screen.
 */
suspend fun writeOffAndExit() {
    // Switches to Main because clearSelfInfo sets LiveData values; the steps match signOut.
    withContext(Dispatchers.Main) {
        SignalSDK.disconnect()
        clearSelfInfo()
        stopKeepAliveTask()
        activityList.lastOrNull()?.let {
            it.startActivity(Intent(it, AtvSignIn::class.java))
        }
        activityFinishAll()
    }
}
