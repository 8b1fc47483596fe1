/*
 * Provides a title bar with a close button, a loading indicator and colors for light or dark mode.
 * Init inflates the layout and offsets the status-bar spacer by the top inset. It then reads
 * fixedLightMode and fixedBg and applies a fixed mode at once. While attached, the bar observes
 * AppTheme.light but recolors only when fixedLightMode is -1. A fixedBg other than white replaces
 * the toolbar background, and updateLight never overwrites it.
 */
package melnovio.tenacity.tas.content

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorInt
import melnovio.tenacity.tas.R
import core.AppTheme
import core.activityList
import core.getColorInt
import core.systemWindowInsetsTop
import core.lifecycleOwner
import core.setupClickListener

class TitleLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    
    val toolbar by lazy { findViewById<View>(R.id.topLayout) }
    val loadingText by lazy { findViewById<TextView>(R.id.loadingText) }
    val enterLoading by lazy { findViewById<ProgressBar>(R.id.enterLoading) }
    val close by lazy { findViewById<ImageView>(R.id.close) }
    // -1 follows the app theme, 1 forces light, 0 forces dark
    private val fixedLightMode: Int
    @ColorInt
    private val fixedBg: Int
    
    init {
        LayoutInflater.from(context).inflate(R.layout.title_layout, this, true)
        // Pushes the bar's content below the system status bar by padding the spacer with the top
        // inset.
        findViewById<ImageView>(R.id.sysStatusBar).setPadding(0, systemWindowInsetsTop, 0, 0)
        close.setupClickListener {
            // Finishes the most recent activity in activityList. If the list is empty, nothing
            // happens.
            activityList.lastOrNull()?.finish()
        }
        
        context.obtainStyledAttributes(attrs, R.styleable.TitleLayout).let {
            // The light mode defaults to -1 (follow theme).
            fixedLightMode = it.getInteger(R.styleable.TitleLayout_fixedLightMode, -1)
            // White is both the default and the "no fixed background" marker. An explicitly set
            // white attribute therefore behaves exactly like leaving it unset.
            fixedBg = it.getColor(R.styleable.TitleLayout_fixedBg, Color.WHITE)
            // Recycles the typed array, which is done only after both values are copied into
            // fields.
            it.recycle()
        }
        // Any value other than -1, 0 or 1 is neither applied here nor observed later. The bar then
        // keeps the colors from its layout.
        if (fixedLightMode == 1) {
            updateLight(true)
        } else if (fixedLightMode == 0) {
            updateLight(false)
        }
        if (fixedBg != Color.WHITE) {
            toolbar.setBackgroundColor(fixedBg)
        }
    }
    
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isInEditMode) return
        AppTheme.light.observe(lifecycleOwner) {
            if (fixedLightMode == -1) {
                updateLight(it)
            }
        }
    }
    
    /**
     * Picks one of two color sets for the close icon tint, the loading text and the progress tint.
     * It recolors the toolbar background only when no fixed background was given.
     */
    private fun updateLight(it: Boolean) {
        if (fixedBg == Color.WHITE) {
            toolbar.setBackgroundColor(if (it) getColorInt("#F9FFFFFF") else getColorInt("#151515"))
        }
        close.imageTintList = ColorStateList.valueOf(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
        loadingText.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
        enterLoading.indeterminateTintList = ColorStateList.valueOf(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
    }
}
