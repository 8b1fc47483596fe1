/*
 * Coroutine block that stores the video price info, which may be null, in videoConfigs and then
 * makes the content layout visible; it touches a view, so it must run on the main dispatcher.
 */
package melnovio.tenacity.tas.content

import android.view.View
import melnovio.tenacity.tas.model.SetPriceInfo
import kotlinx.coroutines.CoroutineScope

class SetVideoConfigOnMain(
    private val atvSetPrice: AtvSetPrice,
    private val info: SetPriceInfo?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        atvSetPrice.videoConfigs.value = info
        atvSetPrice.contentLayout.visibility = View.VISIBLE
    }
}
