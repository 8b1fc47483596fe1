/*
 * Tracks the soft keyboard, an extra panel and a multiline input's height, and animates one
 * combined bottom offset into keyboardOffset and recyclerContentOffset. Each of the three public
 * callbacks records its input and recomputes the offset. The offset then animates from the current
 * value over 200 ms, or instantly when it is unchanged.
 */
package core

import android.animation.ValueAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlin.math.max

class KeyboardViewModel : ViewModel() {
    private var animator: ValueAnimator? = null
    private var keyboardShown = false
    private var keyboardHeight = 0
    private var panelShown = false
    private var panelHeight = 0
    private var multilineContentHeight = 0
    val keyboardOffset = MutableLiveData<Float>()
    val recyclerContentOffset = MutableLiveData<Float>()
    private fun animateKeyboardChanged(height: Int) {
        // Negative heights are clamped to 0, so the offset never animates below zero.
        val targetValue = max(0, height).toFloat()
        // Cancelling a running animation lets the new one start from wherever the old one stopped,
        // read back from keyboardOffset.
        animator?.cancel()
        val duration = if (targetValue == keyboardOffset.value) 0L else 200L
        animator = ValueAnimator.ofFloat(keyboardOffset.value ?: 0f, targetValue).apply {
            interpolator = AccelerateDecelerateInterpolator()
            this.duration = duration
            addUpdateListener { animation ->
                val offset = animation.animatedValue as Float
                keyboardOffset.value = offset
                recyclerContentOffset.value = offset
            }
            start()
        }
    }

    private fun processCalcKeyboardChanged() {
        val offset = when {
            // When both are open only the taller one counts, e.g. panel 300, keyboard 250 and
            // input 40 give 340.
            panelShown && keyboardShown -> {
                multilineContentHeight + max(panelHeight, keyboardHeight)
            }
            panelShown -> {
                panelHeight + multilineContentHeight
            }
            keyboardShown -> {
                keyboardHeight + multilineContentHeight
            }
            else -> 0
        }
        printInfo {
            "uiKeyboardStateLink processCalcKeyboardChanged " +
                    "panelShown $panelShown panelHeight $panelHeight " +
                    "keyboardShown $keyboardShown keyboardHeight $keyboardHeight"
        }
        animateKeyboardChanged(offset)
    }

    fun onKeyboardChanged(height: Int) {
        printInfo { "uiKeyboardStateLink onKeyboardChanged height $height" }
        // Zero or negative heights count as hidden; the old height stays stored but is not used
        // while hidden.
        keyboardShown = height > 0
        if (keyboardShown) {
            keyboardHeight = height
        }
        processCalcKeyboardChanged()
    }

    fun onPanelChanged(height: Int) {
        panelShown = height > 0
        if (panelShown) {
            panelHeight = height
        }
        processCalcKeyboardChanged()
    }

    fun onInputEditHeightChanged(height: Int) {
        multilineContentHeight = height
        processCalcKeyboardChanged()
    }
}
