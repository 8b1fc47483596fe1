/*
 * Sends a profile update for the current user through the API, with every field optional and null
 * by default, so each listener sets only its own field. The call runs inside processRequest, and
 * both the success and failure branches end by clearing loadingSubmit.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.requestRefreshSelfInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AtvUserEdit.selfUserInfoUpdate(
    profilePicture: String? = null,
    nickName: String? = null,
    height: Int? = null,
    weight: Int? = null,
    birthday: String? = null,
    job: String? = null,
    memberDescribe: String? = null,
    homeTown: String? = null,
    moodState: String? = null,
    monthSalary: String? = null,
    hasCar: String? = null,
    hasHouse: String? = null
) {
    processRequest {
        api.selfUserInfoUpdate(
            profilePicture = profilePicture,
            nickName = nickName,
            height = height,
            weight = weight,
            birthday = birthday,
            job = job,
            memberDescribe = memberDescribe,
            homeTown = homeTown,
            moodState = moodState,
            monthSalary = monthSalary,
            hasCar = hasCar,
            hasHouse = hasHouse
        )
    }.onSuccess {
        // The own-info refresh and the loading flag are touched on the main dispatcher, and the
        // refresh is requested before the flag clears.
        withContext(Dispatchers.Main) {
            requestRefreshSelfInfo()
            loadingSubmit.value = false
        }
    }.onFailure {
        // The flag is cleared on failure too, so the loading state does not stay on.
        withContext(Dispatchers.Main) {
            loadingSubmit.value = false
        }
    }
}
