/*
 * Runs one background keep-alive loop that, while getInvokable() holds, sends the mode and an
 * app-background flag to the server and acts on the reply. Codes 4000, 4101, 4102 and 4004 sign
 * the user out. Code 0 either switches mode to StreamLinking when a call is reported, or publishes
 * the reply data to keepAliveInfo. Each round then waits 200 ms after that switch, 4 s in
 * StreamLinking mode and 20 s otherwise.
 */
package core

import androidx.lifecycle.MutableLiveData
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.KeepAliveInfo
import melnovio.tenacity.tas.model.onFinally
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.selfInfo
import melnovio.tenacity.tas.signOut
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val Normal = 0
const val StreamLinking = 1

private var mode = Normal
fun resetKeepAliveModeTo(value: Int) {
  // Any value other than StreamLinking falls back to Normal, so resetKeepAliveModeTo(5) leaves
  // mode at Normal.
  mode = if (value == StreamLinking) StreamLinking else Normal
}

val keepAliveInfo = MutableLiveData<KeepAliveInfo>()

private var keepAliveTask: Job? = null
fun stopKeepAliveTask() {
  printInfo { "startKeepAliveTask cancel" }
  keepAliveTask?.cancel()
}

fun getInvokable() = selfInfo?.gender == 1 || selfInfo?.gender == 2
fun startKeepAliveTask() {
  // Cancelling the previous job first keeps a repeated call from starting a second loop.
  keepAliveTask?.cancel()
  keepAliveTask = appScope.launch(Dispatchers.IO) {
    printInfo { "startKeepAliveTask ${getInvokable()}" }
    while (true) {
      var fastIntervalFlag = false
      if (getInvokable()) {
        printInfo { "startKeepAliveTask do request" }
        val result = processRequest { api.keepAlive(mode, if (isAppBackground) 1 else 0) }
        result.onFinally {
          when (it.code) {
            4000, 4101, 4102, 4004 -> {
              // these codes end the session: keep a logout message, then sign out
              when (it.code) {
                4000 -> writeToDisk(
                  "logoutMessage",
                  "\u4f60\u7684\u8d26\u53f7\u5728\u5176\u4ed6\u8bbe\u5907\u767b\u5f55"
                )
                else -> if (!it.message.isNullOrEmpty()) {
                  writeToDisk("logoutMessage", it.message)
                }
              }
              SignalSDK.disconnect()
              signOut()
            }
            0 -> {
              if (it.data?.isCalling == 1) {
                resetKeepAliveModeTo(StreamLinking)
                fastIntervalFlag = true
              } else {
                // LiveData.value may only be set on the main thread, hence the switch away from
                // IO.
                withContext(Dispatchers.Main) {
                  keepAliveInfo.value = it.data?.copy(serverTime = it.serverTime)
                }
              }
            }
          }
        }
      }
      // poll again quickly right after switching to stream-linking mode
      delay(if (fastIntervalFlag) 200L else if (mode == StreamLinking) 4000L else 20000L)
    }
  }
}
