/*
 * When isDebug is true, every eighth call to switch opens a sheet over the newest activity to
 * choose release or debug. Either choice writes the choice to disk under "env", clears saved self
 * info, finishes all activities and kills the process one second later.
 */
package core

import android.os.Process
import melnovio.tenacity.tas.clearSelfInfo
import melnovio.tenacity.tas.content.PopSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

object AppEnv {
  /**
   * Counts calls only while isDebug is true.
   */
  private var count: Long = 0

  fun switch() {
    if (isDebug) {
      count++
      if (count % 8L == 0L) {
        // With an empty activityList no sheet is shown, but the count has still advanced.
        activityList.lastOrNull()?.also { activity ->
          PopSheet.Builder(activity)
            .addMenu("release") { _, _ ->
              writeToDisk("env", "release")
              clearSelfInfo()
              activityFinishAll()
              // The kill runs on the main dispatcher after a 1000 ms delay.
              appScope.launch(Dispatchers.Main) {
                delay(1000)
                Process.killProcess(Process.myPid())
              }
            }
            .addMenu("debug") { _, _ ->
              writeToDisk("env", "debug")
              clearSelfInfo()
              activityFinishAll()
              appScope.launch(Dispatchers.Main) {
                delay(1000)
                Process.killProcess(Process.myPid())
              }
            }
            .create()
            .show()
        }
      }
    }
  }

}
