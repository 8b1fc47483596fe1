/*
 * Recolors the auth screen's text views for a dark-mode flag and is passed around as a (Boolean)
 * -> Unit callback. The four TextViews given to the constructor share one color pair. The five
 * rebind and query views read from auth share a second pair.
 */
package melnovio.tenacity.tas.content

import android.widget.TextView
import core.colorInt
import core.getColorInt

private class AtvAuthTextColorUpdater(
    private val realName: TextView,
    private val face: TextView,
    private val stash: TextView,
    private val ali: TextView,
    private val auth: AtvAuth
) : (Boolean) -> Unit {
    /**
     * True picks the darker hex of each pair and false the lighter one, so the labels become
     * #101418 in dark mode and #E9E9E9 otherwise.
     */
    override fun invoke(darkMode: Boolean) {
        realName.setTextColor(if (darkMode) "#101418".getColorInt() else "#E9E9E9".getColorInt())
        face.setTextColor(if (darkMode) "#101418".getColorInt() else "#E9E9E9".getColorInt())
        stash.setTextColor(if (darkMode) "#101418".getColorInt() else "#E9E9E9".getColorInt())
        ali.setTextColor(if (darkMode) "#101418".getColorInt() else "#E9E9E9".getColorInt())
        // These views are reached through the shared auth object, not the constructor.
        auth.rebindAli.setTextColor(if (darkMode) "#566470".getColorInt() else "#797979".getColorInt())
        auth.rebindFace.setTextColor(if (darkMode) "#566470".getColorInt() else "#797979".getColorInt())
        auth.rebindRealName.setTextColor(if (darkMode) "#566470".getColorInt() else "#797979".getColorInt())
        auth.rebindStash.setTextColor(if (darkMode) "#566470".getColorInt() else "#797979".getColorInt())
        auth.queryCardRef.setTextColor(if (darkMode) "#566470".getColorInt() else "#797979".getColorInt())
    }
}
