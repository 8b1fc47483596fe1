package melnovio.tenacity.tas.content.user

import androidx.lifecycle.MutableLiveData
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.UserInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.appScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val loadingUserInfo = MutableLiveData<Boolean>()
val users = MutableLiveData<Map<Int, UserInfo>>()

fun requestUserInfo(userId: Int) {
    appScope.launch(Dispatchers.IO) {
        withContext(Dispatchers.Main) {
            loadingUserInfo.value = true
        }

        processRequest { api.userInfo(userId) }.onSuccess {
            // LiveData.value may only be set on the main thread, so the map update and the flag
            // reset both run there.
            withContext(Dispatchers.Main) {
                it?.let {
                    if (users.value == null) {
                        users.value = buildMap {
                            put(userId, it)
                        }
                    } else {
                        // Builds a new map so observers never see the map they already hold change
                        // underneath them.
                        users.value = users.value!!.toMutableMap().apply {
                            put(userId, it)
                        }
                    }
                }
                // A null result still clears the flag.
                loadingUserInfo.value = false
            }
        }.onFailure {
            withContext(Dispatchers.Main) {
                loadingUserInfo.value = false
            }
        }
    }
}
