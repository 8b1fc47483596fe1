/*
 * Runs the num32Ref lookup-failure tip on the main dispatcher.
 */
package melnovio.tenacity.tas.content

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AtvAuth.takeNum32RefFailure() = withContext(Dispatchers.Main){
    takeNum32RefFailureTip()
}
