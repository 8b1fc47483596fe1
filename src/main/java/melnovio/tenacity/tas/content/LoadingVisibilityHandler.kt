/*
 * Boolean callback that only shows or hides the loading view and leaves the title text untouched.
 */
package melnovio.tenacity.tas.content

import android.view.View

class LoadingVisibilityHandler(private val topLayout: TitleLayout) : (Boolean) -> Unit {
    override fun invoke(isLoading: Boolean) {
        topLayout.enterLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
    }
}
