/*
 * Forwards the picked item value unchanged as the monthSalary field of a profile update.
 */
package melnovio.tenacity.tas.content.user

import melnovio.tenacity.tas.content.PopData

class MonthSalaryListener(private val edit: AtvUserEdit) : PopData.Listener {

    override fun onDataSelected(itemValue: String) {
        edit.requestSelfUserInfoUpdate(monthSalary = itemValue)
    }

}
