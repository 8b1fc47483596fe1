/*
 * Logs the online-status query result and publishes the queried user id, paired with the possibly
 * null event list, to SignalSDK.onlineStatus.
 */
package core

import io.rong.imlib.IRongCoreCallback
import io.rong.imlib.IRongCoreEnum
import io.rong.imlib.model.SubscribeInfoEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OnlineStatusQueryCallback(
    private val userId: Int,
) : IRongCoreCallback.ResultCallback<List<SubscribeInfoEvent>?>() {
    override fun onSuccess(subscribeInfoEvents: List<SubscribeInfoEvent>?) {
        printInfo { "Signals queryOnlineStatus onSuccess $subscribeInfoEvents" }
        // The assignment is launched on the main dispatcher in appScope instead of running on the
        // callback thread.
        appScope.launch(Dispatchers.Main) {
            SignalSDK.onlineStatus.value = userId to subscribeInfoEvents
        }
    }

    /**
     * Errors are only logged, so onlineStatus keeps its previous value.
     */
    override fun onError(e: IRongCoreEnum.CoreErrorCode) {
        printInfo { "Signals queryOnlineStatus onError $e" }
    }
}
