/*
 * A ConstraintLayout that inflates a menu tile with an icon and a label, fills them through setup,
 * and recolors the label whenever the theme's light flag changes while the tile is attached.
 * onMeasure ignores the parent's constraints and forces every tile to a quarter of the screen
 * width and 80dp of height.
 */
package melnovio.tenacity.tas.content.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import melnovio.tenacity.tas.R

import core.AppTheme
import core.getColorInt
import core.lifecycleOwner

class ChatMenuLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    private val text by lazy { findViewById<TextView>(R.id.text) }
    private val image by lazy { findViewById<ImageView>(R.id.image) }

    init {
        LayoutInflater.from(context).inflate(R.layout.chat_menu_layout, this, true)

    }

    fun setup(icon: Int, name: String, callback: (v:View) -> Unit) {
        image.setImageResource(icon)
        text.setText(name)
        // The callback receives the clicked view, which is this whole tile, so a tap anywhere on
        // it triggers the callback.
        setOnClickListener {
            callback(it)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isInEditMode) return

        // Skipped in edit mode; a light theme gives dark text, any other value gives light text.
        AppTheme.light.observe(lifecycleOwner) {
            val colorRes = if (it) "#101418" else "#E9E9E9"
            text.setTextColor(getColorInt(colorRes))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val scaleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            0f, context.resources.displayMetrics)
        val spanCount = 4  //这里是设置你一行显示多少个
        val spacing = scaleSize    //这里是每块的左右边距
        // Spacing is 0dp, so a 1080px-wide screen gives 1080 / 4 = 270px per tile; toInt truncates
        // before the division.
        val itemWidth = (resources.displayMetrics.widthPixels - spacing).toInt() / spanCount
        val itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            80f, context.resources.displayMetrics)//这里设置每块的高度
        super.onMeasure(
            View.MeasureSpec.makeMeasureSpec(itemWidth,View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(itemHeight.toInt(),
                View.MeasureSpec.EXACTLY)
        )

    }


}
