/*
 * Turns a picked year, month and day into a millisecond value via takeTimeMillis and sends it, as
 * a string, as the birthday update.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.content.PopTime
import core.takeTimeMillis

class BirthdayListener(private val edit: AtvUserEdit) : PopTime.Listener {

    override fun onDataSelected(year: Int, month: Int, day: Int) {
        edit.requestSelfUserInfoUpdate(
            birthday = takeTimeMillis(year, month, day).toString()
        )
    }
}
