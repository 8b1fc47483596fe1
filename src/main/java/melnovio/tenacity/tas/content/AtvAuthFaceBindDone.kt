/*
 * Runs after a face binding submission: on the main thread it shows a fixed tip, refreshes self
 * info, then clears auth.loadingFace.
 */
package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.requestRefreshSelfInfo
import core.tip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AtvAuthFaceBindDone(
    private val auth: AtvAuth
) {
    suspend operator fun invoke(ignore: Any?) {
        withContext(Dispatchers.Main) {
            tip("人脸绑定认证已成功提交.请耐心等待人工审核.")
            requestRefreshSelfInfo()
            auth.loadingFace.value = false
        }
    }
}
