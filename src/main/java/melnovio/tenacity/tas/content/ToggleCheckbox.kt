/*
 * Click handler that flips a checkbox image, storing the checked state in the ImageView's tag.
 */
package melnovio.tenacity.tas.content

import android.view.View
import android.widget.ImageView

import melnovio.tenacity.tas.R

internal class ToggleCheckbox(
    private val state: ImageView
) : (View) -> Unit {
    override fun invoke(view: View) {
        // Any tag other than true, including null, counts as unchecked.
        if (state.tag == true) {
            state.setImageResource(R.mipmap.checkbox_normal)
            state.tag = false
        } else {
            state.setImageResource(R.mipmap.checkbox_selected)
            state.tag = true
        }
    }
}
