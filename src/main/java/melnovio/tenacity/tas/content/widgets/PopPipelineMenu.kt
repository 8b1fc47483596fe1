/*
 * Shows a bottom-anchored dialog menu of coin record entries and starts AtvListCoin for the row
 * the user picks. The constructor sets up the window first, then inflates the layout, labels and
 * themes every row and wires its clicks. Each row click passes a type key and the row's visible
 * label as the title, then closes the menu. Colors are read once from AppTheme at construction.
 * show() makes the dialog cancelable and fades the content in each time it appears.
 */
package melnovio.tenacity.tas.content.widgets

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.TextView

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.AtvListCoin
import melnovio.tenacity.tas.selfInfo

import core.drawable
import core.colorInt
import core.AppTheme
import core.dp
import core.getColorInt
import core.getResString
import core.screenHeight
import core.setupClickListener
import core.systemWindowInsetsTop

class PopPipelineMenu(
    context: Context,
    theme: Int = R.style.Theme_Light_Pure_NoDim_Dialog
) : Dialog(context, theme) {
    private val view by lazy {
        LayoutInflater.from(context).inflate(R.layout.pop_pipeline_menu, null).also {
            setContentView(it)
        }
    }

    init {
        window?.apply {
            setWindowAnimations(R.style.Animation_None)
            decorView.setPadding(0, 0, 0, 0)
            attributes = attributes.also { attr ->
                attr.width = ViewGroup.LayoutParams.MATCH_PARENT
                // The height leaves the status bar inset plus a 5dp gap clear at the top. For
                // example, a 2400 px screen with an 80 px inset at density 3 gives 2400 - 80 - 15
                // = 2305 px.
                attr.height = screenHeight - systemWindowInsetsTop - 5.dp
            }
            setGravity(Gravity.BOTTOM)
        }
        // The content starts transparent so nothing flashes before the fade-in in show().
        view.alpha = 0f
        // A tap on the root view, outside the rows, closes the menu.
        setupClickListener(view) {
            dismiss()
        }
        val inCoinTake = view.findViewById<TextView>(R.id.inCoinTake)
        // Each label is the coin name from resources plus a Chinese suffix for income or expense
        // records. The row's click handler later sends this same text as the title.
        inCoinTake.text = "${getResString(R.string.in_coin)}收入记录"
        val inCoinCost = view.findViewById<TextView>(R.id.inCoinCost)
        inCoinCost.text = "${getResString(R.string.in_coin)}支出记录"
        val outCoinTake = view.findViewById<TextView>(R.id.outCoinTake)
        outCoinTake.text = "${getResString(R.string.out_coin)}收入记录"
        val outCoinCost = view.findViewById<TextView>(R.id.outCoinCost)
        outCoinCost.text = "${getResString(R.string.out_coin)}支出记录"
        // Out-coin records are only offered to accounts with gender 2
        outCoinTake.visibility = if (selfInfo?.gender == 2) View.VISIBLE else View.GONE
        outCoinCost.visibility = if (selfInfo?.gender == 2) View.VISIBLE else View.GONE
        // The assist rows keep the text from the layout and get neither a label nor a visibility
        // rule here.
        val assistCoinTake = view.findViewById<TextView>(R.id.assistCoinTake)
        val assistCoinCost = view.findViewById<TextView>(R.id.assistCoinCost)
        // Each of the six rows opens AtvListCoin with a type string equal to its view id and a
        // title copied from its current label, then dismisses the dialog.
        setupClickListener(inCoinTake) {
            it.context.startActivity(
                Intent(
                    it.context,
                    AtvListCoin::class.java
                ).apply {
                    putExtra("type", "inCoinTake")
                    putExtra("title", inCoinTake.text.toString())
                }
            )
            dismiss()
        }
        setupClickListener(inCoinCost) {
            it.context.startActivity(
                Intent(
                    it.context,
                    AtvListCoin::class.java
                ).apply {
                    putExtra("type", "inCoinCost")
                    putExtra("title", inCoinCost.text.toString())
                }
            )
            dismiss()
        }
        setupClickListener(outCoinTake) {
            it.context.startActivity(
                Intent(
                    it.context,
                    AtvListCoin::class.java
                ).apply {
                    putExtra("type", "outCoinTake")
                    putExtra("title", outCoinTake.text.toString())
                }
            )
            dismiss()
        }
        setupClickListener(outCoinCost) {
            it.context.startActivity(
                Intent(
                    it.context,
                    AtvListCoin::class.java
                ).apply {
                    putExtra("type", "outCoinCost")
                    putExtra("title", outCoinCost.text.toString())
                }
            )
            dismiss()
        }
        setupClickListener(assistCoinTake) {
            it.context.startActivity(
                Intent(
                    it.context,
                    AtvListCoin::class.java
                ).apply {
                    putExtra("type", "assistCoinTake")
                    putExtra("title", assistCoinTake.text.toString())
                }
            )
            dismiss()
        }
        setupClickListener(assistCoinCost) {
            it.context.startActivity(
                Intent(
                    it.context,
                    AtvListCoin::class.java
                ).apply {
                    putExtra("type", "assistCoinCost")
                    putExtra("title", assistCoinCost.text.toString())
                }
            )
            dismiss()
        }
        findViewById<View>(R.id.real).apply {
            setBackgroundResource(
                if (AppTheme.appThemeLight) R.drawable.z_ffffff_10
                else R.drawable.z_151515_10
            )
        }
        // The theme is sampled only here, so a theme change while this dialog instance exists does
        // not recolor it. ProfileMenuLayout, by contrast, observes AppTheme.light.
        inCoinTake.setTextColor(
            if (AppTheme.appThemeLight) "#101418".getColorInt()
            else "#E9E9E9".getColorInt()
        )
        inCoinCost.setTextColor(
            if (AppTheme.appThemeLight) "#101418".getColorInt()
            else "#E9E9E9".getColorInt()
        )
        outCoinTake.setTextColor(
            if (AppTheme.appThemeLight) "#101418".getColorInt()
            else "#E9E9E9".getColorInt()
        )
        outCoinCost.setTextColor(
            if (AppTheme.appThemeLight) "#101418".getColorInt()
            else "#E9E9E9".getColorInt()
        )
        assistCoinTake.setTextColor(
            if (AppTheme.appThemeLight) "#101418".getColorInt()
            else "#E9E9E9".getColorInt()
        )
        assistCoinCost.setTextColor(
            if (AppTheme.appThemeLight) "#101418".getColorInt()
            else "#E9E9E9".getColorInt()
        )
        inCoinTake.setBackgroundResource(
            if (AppTheme.appThemeLight) R.drawable.s_ffffff
            else R.drawable.s_151515
        )
        inCoinCost.setBackgroundResource(
            if (AppTheme.appThemeLight) R.drawable.s_ffffff
            else R.drawable.s_151515
        )
        outCoinTake.setBackgroundResource(
            if (AppTheme.appThemeLight) R.drawable.s_ffffff
            else R.drawable.s_151515
        )
        outCoinCost.setBackgroundResource(
            if (AppTheme.appThemeLight) R.drawable.s_ffffff
            else R.drawable.s_151515
        )
        assistCoinTake.setBackgroundResource(
            if (AppTheme.appThemeLight) R.drawable.s_ffffff
            else R.drawable.s_151515
        )
        assistCoinCost.setBackgroundResource(
            if (AppTheme.appThemeLight) R.drawable.s_ffffff
            else R.drawable.s_151515
        )
    }

    override fun show() {
        super.show()
        // Back presses and taps outside the window dismiss the dialog. These flags are set again
        // on every show.
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        // The alpha is reset so every show, not only the first, fades in over 300 ms with an
        // overshoot curve.
        view.alpha = 0f
        view.animate().alpha(1f).setInterpolator(OvershootInterpolator())
            .setDuration(300).start()
    }
}
