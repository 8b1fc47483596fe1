/*
 * Recolors a media cell for its selected state by swapping the add icon's tint and the cell's
 * background between two fixed colors each.
 */
package melnovio.tenacity.tas.content.user

import android.content.res.ColorStateList
import core.getColorInt

private class UserMediaSelectionTint(private val holder: PopUserMedia.UserMediaViewHolder) : (Boolean) -> Unit {

    override fun invoke(selected: Boolean) {
        holder.add.imageTintList = ColorStateList.valueOf(
            getColorInt(
                if (selected) "#101418" else "#E9E9E9"
            )
        )
        holder.p1.setBackgroundColor(
            getColorInt(
                if (selected) "#f5f5f5" else "#1b1c1e"
            )
        )
    }
}
