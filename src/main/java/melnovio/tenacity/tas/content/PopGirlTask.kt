package melnovio.tenacity.tas.content

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.processRequest
import core.appScope
import core.printInfo
import kotlinx.coroutines.Dispatchers

//标记女生任务已完成
fun markGirlTaskCompleted(id: String?) {
    printInfo { "markGirlTaskCompleted $id" }
    // A null or empty id sends no request; the call runs on the IO dispatcher.
    if (id.isNullOrEmpty()) return
    appScope.launch(Dispatchers.IO) {
        processRequest { api.girlTaskMarkCompleted(id) }
    }
}
