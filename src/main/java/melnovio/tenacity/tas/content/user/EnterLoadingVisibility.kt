/*
 * Shows the view when passed true; false sets GONE, so it takes no layout space.
 */
package melnovio.tenacity.tas.content.user

import android.view.View

private class EnterLoadingVisibility(private val enterLoading: View) : (Boolean) -> Unit {

    override fun invoke(visible: Boolean) {
        enterLoading.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
