package melnovio.tenacity.tas.content.user

import android.view.View

private class EnterLoadingVisibility(private val enterLoading: View) : (Boolean) -> Unit {

    override fun invoke(d: Boolean) {
        // GONE rather than INVISIBLE, so the hidden indicator takes no layout space.
        enterLoading.visibility = if (d) View.VISIBLE else View.GONE
    }
}
