/*
 * Builds a reusable menu row that inflates its own icon, label and arrow layout into itself.
 * setup() binds the icon, text and click callback. While the row is attached, it follows the
 * AppTheme.light stream to recolor its text, background and arrow tint. It always measures to the
 * full screen width and a 48dp height.
 */
package melnovio.tenacity.tas.content.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import melnovio.tenacity.tas.R

import core.drawable
import core.colorInt
import core.AppTheme
import core.getColorInt
import core.getLifecycleOwner

class ProfileMenuLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {

    /**
     * These lookups resolve lazily inside the layout that init inflates into this view, so the
     * first access must come after construction.
     */
    private val menuItem: View by lazy {
        findViewById(R.id.menuItemLayout)
    }
    private val text: TextView by lazy {
        findViewById(R.id.text)
    }
    private val iconView: ImageView by lazy {
        findViewById(R.id.icon)
    }
    private val arrow: ImageView by lazy {
        findViewById(R.id.arrow)
    }

    fun setup(icon: Int, name: String, callback: (View) -> Unit) {
        iconView.setImageResource(icon)
        text.text = name
        // The listener sits on the whole row, and the callback receives this layout as its view.
        this.setOnClickListener { callback(it) }
    }

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.profile_menu_layout, this, true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // In the layout editor preview the theme observer is skipped, so only a running app gets
        // themed colors.
        if (isInEditMode) return
        // The text color, row background and arrow tint are reapplied on each emitted light value,
        // so the row tracks theme switches for as long as the lifecycle owner keeps observing.
        AppTheme.light.observe(getLifecycleOwner(this)) { light ->
            text.setTextColor(
                if (light) "#101418".getColorInt()
                else "#E9E9E9".getColorInt()
            )
            menuItem.setBackgroundResource(
                if (light) R.drawable.s_ffffff
                else R.drawable.s_151515
            )
            arrow.imageTintList = ColorStateList.valueOf(
                if (light) "#101418".getColorInt()
                else "#E9E9E9".getColorInt()
            )
        }
    }

    // Always full screen width and a fixed 48dp height
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Zero dp converts to 0 px, so the width below equals the screen width in pixels, for
        // example 1080.
        val dpWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            context.resources.displayMetrics
        )
        val width = resources.displayMetrics.widthPixels - dpWidth
        // At density 2.75, 48dp is 132 px; toInt() drops any fractional pixel.
        val dpHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            48f,
            context.resources.displayMetrics
        )
        // Both specs are EXACTLY, so whatever size the parent offers is overridden.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width.toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dpHeight.toInt(), MeasureSpec.EXACTLY)
        )
    }

}
