/*
 * Sends a picked city and area to the profile update as the home town, joined by a hyphen.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.content.PopCityArea

class CityAreaListener(private val edit: AtvUserEdit) : PopCityArea.Listener {

    override fun onDataSelected(city: String, area: String) {
        // The 保密 choice is sent alone, with no area appended.
        if (city == "保密") {
            edit.requestSelfUserInfoUpdate(homeTown = "保密")
        } else {
            edit.requestSelfUserInfoUpdate(homeTown = "$city-$area")
        }
    }

}
