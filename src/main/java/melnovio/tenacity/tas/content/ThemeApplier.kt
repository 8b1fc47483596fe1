/*
 * Recolors the purchase popup from one Boolean. True picks the z_ffffff_10_top background with
 * dark text and tints, and false picks z_151515_10_top with light ones. Every passed view is set
 * on each call, so calling it again fully switches the look.
 */
package melnovio.tenacity.tas.content

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import core.drawable
import core.getColorInt

/**
 * 主题适配
 */
class ThemeApplier(
    private val view: View,
    private val close: ImageView,
    private val loadingText: TextView,
    private val name: TextView,
    private val userId: TextView,
    private val info: TextView,
    private val take: TextView,
    private val cost: TextView,
    private val policy1: TextView,
    private val state: ImageView,
    private val tip: TextView,
    private val topUpPolicy: TextView
) : (Boolean) -> Unit {
    /**
     * Colors fall into three tiers. Primary text and icons use #101418 or #E9E9E9, and secondary
     * text (userId, info, tip) uses #566470 or #797979.
     */
    override fun invoke(b: Boolean) {
        view.setBackgroundResource(if (b) melnovio.tenacity.tas.R.drawable.z_ffffff_10_top else melnovio.tenacity.tas.R.drawable.z_151515_10_top)
        // close and state are ImageViews, so they are colored through imageTintList rather than a
        // text color.
        close.imageTintList = ColorStateList.valueOf(if (b) getColorInt("#101418") else getColorInt("#E9E9E9"))
        loadingText.setTextColor(if (b) getColorInt("#101418") else getColorInt("#E9E9E9"))
        name.setTextColor(if (b) getColorInt("#101418") else getColorInt("#E9E9E9"))
        userId.setTextColor(if (b) getColorInt("#566470") else getColorInt("#797979"))
        info.setTextColor(if (b) getColorInt("#566470") else getColorInt("#797979"))
        take.setTextColor(if (b) getColorInt("#101418") else getColorInt("#E9E9E9"))
        cost.setTextColor(if (b) getColorInt("#101418") else getColorInt("#E9E9E9"))
        policy1.setTextColor(if (b) getColorInt("#101418") else getColorInt("#E9E9E9"))
        state.imageTintList = ColorStateList.valueOf(if (b) getColorInt("#101418") else getColorInt("#E9E9E9"))
        tip.setTextColor(if (b) getColorInt("#566470") else getColorInt("#797979"))
        // The agreement link has its own pair, #133c9a when true and #fdfd70 otherwise.
        topUpPolicy.setTextColor(when(b) {
            true -> getColorInt("#133c9a")
            else -> getColorInt("#fdfd70")
        })

    }
}
