/*
 * Boolean callback: while loading it shows the loading view and sets one fixed title label, and
 * otherwise hides the view and sets the other.
 */
package melnovio.tenacity.tas.content

import android.view.View

class LoadingStateHandler(private val topLayout: TitleLayout) : (Boolean) -> Unit {
    override fun invoke(isLoading: Boolean) {
        topLayout.enterLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
        topLayout.loadingText.text = if (isLoading) "数据载入中" else "价格设置"
    }
}
