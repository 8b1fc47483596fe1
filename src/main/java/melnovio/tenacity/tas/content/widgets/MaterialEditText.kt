/*
 * A labeled text field built from an inflated layout holding an EditText, two hint labels and a
 * border line. Typing switches which hint label shows, and focus changes recolor the border and
 * the selected hint. When attached to a window, it observes AppTheme.light to recolor the text and
 * the normal hint. Call setup to set the hint text, input type and length limit; its themeLight
 * argument fixes the text colors so later theme changes do not alter them.
 */
package melnovio.tenacity.tas.content.widgets

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import melnovio.tenacity.tas.R
import core.AppTheme
import core.getColorInt
import core.getLifecycleOwner

class MaterialEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null): ConstraintLayout(context, attrs) {

    /**
     * Null means the text colors follow AppTheme.light; setup can set it but never clears it back
     * to null.
     */
    private var focusThemeLight: Boolean? = null

    val input: EditText by lazy { findViewById(R.id.input) }
    private val hintNormal: TextView by lazy { findViewById(R.id.hintNormal) }
    private val hintSelected: TextView by lazy { findViewById(R.id.hintSelected) }
    private val border: View by lazy { findViewById(R.id.border) }

    init {
        LayoutInflater.from(context).inflate(R.layout.material_edit_text, this, true)

        input.setOnFocusChangeListener { v, hasFocus -> updateByFocus(hasFocus) }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            override fun afterTextChanged(s: Editable?) {
                // Null or empty text shows hintNormal, and any character swaps to hintSelected.
                // This runs only when the text changes, so setup does not change which hint shows.
                hintNormal.visibility = if(s != null && s.isNotEmpty()) GONE else VISIBLE
                hintSelected.visibility = if(s != null && s.isNotEmpty()) VISIBLE else GONE
            }
        })
    }

    fun setup(
        hint: String,
        inputType: Int,
        isPassword: Boolean = false,
        maxLength: Int? = null,
        themeLight: Boolean? = null
    ){
        hintNormal.text = hint
        hintSelected.text = hint
        input.inputType = inputType
        // Set after inputType, so isPassword alone decides masking.
        input.transformationMethod = if(isPassword) PasswordTransformationMethod.getInstance() else null

        if(themeLight != null){
            focusThemeLight = themeLight
            input.setTextColor(getColorInt(if(focusThemeLight!!) "#101418" else "#E9E9E9"))
            hintNormal.setTextColor(getColorInt(if(focusThemeLight!!) "#566470" else "#AAAAAA"))
        }

        if(maxLength != null){
            // Replaces any filters already on the field; a null maxLength leaves them untouched.
            input.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        }
        updateByFocus(false)
    }

    /**
     * Reads AppTheme.appThemeLight at call time, so a theme switch reaches the border only on the
     * next focus change or setup call. In dark theme focus makes no visible difference, because
     * every branch yields #AAAAAA.
     */
    private fun updateByFocus(hasFocus: Boolean){
        border.setBackgroundColor(when {
            hasFocus -> {
                if(AppTheme.appThemeLight) getColorInt("#218bde")
                else getColorInt("#AAAAAA")
            }
            AppTheme.appThemeLight -> getColorInt("#e5e5e5")
            else -> getColorInt("#AAAAAA")
        })
        hintSelected.setTextColor(
            if(hasFocus) {
                if(AppTheme.appThemeLight) getColorInt("#218bde")
                else getColorInt("#AAAAAA")
            }else{
                if(AppTheme.appThemeLight) getColorInt("#566470")
                else getColorInt("#AAAAAA")
            }
        )
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Disabling hides the border rather than graying it.
        border.visibility = if(enabled) VISIBLE else GONE
        input.isEnabled = enabled
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Skips the theme observer in layout previews.
        if(isInEditMode) return

        AppTheme.light.observe(getLifecycleOwner(this)){
            if(focusThemeLight != null){
                input.setTextColor(if(focusThemeLight == true) getColorInt("#101418") else getColorInt("#E9E9E9"))
                hintNormal.setTextColor(if(focusThemeLight == true) getColorInt("#566470") else getColorInt("#AAAAAA"))
            }else{
                input.setTextColor(if(it) getColorInt("#101418") else getColorInt("#E9E9E9"))
                // Without an override, the dark hint is #797979, while a dark themeLight override
                // from setup gives #AAAAAA.
                hintNormal.setTextColor(if(it) getColorInt("#566470") else getColorInt("#797979"))
            }
        }
    }
}
