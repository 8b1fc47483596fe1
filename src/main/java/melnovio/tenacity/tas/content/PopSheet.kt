/*
 * Builds a full-width action sheet dialog pinned to the bottom of the screen. Builder.addMenu
 * collects text and listener pairs into Params in call order. create() inflates pop_sheet, colours
 * its container and cancel button from AppTheme.appThemeLight, and then appends one 55dp clickable
 * row per entry to menusLayout. Tapping a row dismisses the sheet and then calls that row's
 * listener with the sheet and which 0. The private constructor means instances come only from
 * create().
 */
package melnovio.tenacity.tas.content

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import melnovio.tenacity.tas.R
import core.drawable
import core.dp
import core.colorInt
import core.AppTheme
import core.getColorInt
import core.getDp
import core.setupClickListener

class PopSheet private constructor(context: Context, theme: Int) : Dialog(context, theme) {

    /**
     * One menu row; a null listener makes the row only dismiss the sheet.
     */
    class Sheet(val text: String, val listener: DialogInterface.OnClickListener?)

    class Params {
        /**
         * Insertion order is display order, and the entry at index 0 gets the top-rounded
         * background.
         */
        val menuList: MutableList<Sheet> = ArrayList()
    }

    class Builder(private val context: Context) {
        private val p = Params()

        /**
         * Returns the same builder for chaining; duplicate texts are kept, and each one becomes
         * its own row.
         */
        fun addMenu(text: String, listener: DialogInterface.OnClickListener?): Builder {
            p.menuList.add(Sheet(text, listener))
            return this
        }

        /**
         * Each call builds a new dialog from the current entries; with an empty list no rows are
         * added and only the cancel control remains.
         */
        fun create(): PopSheet {
            val sheet =
                PopSheet(context, R.style.Theme_Light_Pure_Dialog)
            // If window is null, the sizing and bottom gravity steps are skipped entirely.
            sheet.window?.apply {
                decorView.setPadding(0, 0, 0, 0)
                attributes = attributes.apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                //设置窗口相对手机底部居中显示
                setGravity(Gravity.BOTTOM)
            }
            val view: View = LayoutInflater.from(context).inflate(R.layout.pop_sheet, null)
            val cancel = view.findViewById<TextView>(R.id.cancel)

            cancel.setupClickListener {
                sheet.dismiss()
            }

            val realContent = view.findViewById<View>(R.id.realContent)
            realContent.setBackgroundResource(
                if (AppTheme.appThemeLight)
                    R.drawable.z_ffffff_10 else R.drawable.z_151515_10
            )
            cancel.setTextColor(
                if (AppTheme.appThemeLight)
                    "#101418".getColorInt() else "#E9E9E9".getColorInt()
            )
            cancel.setBackgroundResource(if (AppTheme.appThemeLight) R.drawable.s_ffffff_10_bottom
            else R.drawable.s_151515_10_bottom)

            val menusLayout = view.findViewById<LinearLayout>(R.id.menusLayout)
            // A single LayoutParams instance is shared by every row, so editing it after the loop
            // would resize all rows at once.
            val btnParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
            )
            btnParams.height = 55.dp
            btnParams.gravity = Gravity.CENTER
            val lineParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.dp
            ).also {
                it.setMargins(0, 0, 0, 0)
            }
            for (index in p.menuList.indices) {
                val menu = p.menuList[index]
                val frameLayout = FrameLayout(context)
                frameLayout.layoutParams = btnParams
                frameLayout.foregroundGravity = Gravity.CENTER

                // The first row uses a top-rounded drawable and later rows use a square one, so
                // the stacked rows read as one card with rounded top corners.
                if (index == 0) {
                    frameLayout.setBackgroundResource(
                        if (AppTheme.appThemeLight)
                            R.drawable.s_ffffff_10_top else R.drawable.s_151515_10_top
                    )
                } else {
                    frameLayout.setBackgroundResource(
                        if (AppTheme.appThemeLight)
                            R.drawable.s_ffffff else R.drawable.s_151515
                    )
                }
                frameLayout.isClickable = true
                frameLayout.isFocusable = true
                val textView = TextView(context)
                val textParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                textParams.gravity = Gravity.CENTER
                textView.layoutParams = textParams
                textView.gravity = Gravity.CENTER
                // A 50dp minimum inside a 55dp row keeps the label vertically centred with a
                // little slack for larger text.
                textView.minHeight = 50.dp
                textView.text = menu.text
                textView.setTextColor(
                    if (AppTheme.appThemeLight)
                        "#101418".getColorInt() else "#E9E9E9".getColorInt()
                )
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                textView.paint.isFakeBoldText = false
                frameLayout.addView(textView)
                // Every row passes which 0, so rows are told apart only by their own listener;
                // dismiss runs before the listener.
                frameLayout.setOnClickListener {
                    sheet.dismiss()
                    menu.listener?.onClick(sheet, 0)
                }
                menusLayout.addView(frameLayout)
            }
            sheet.setContentView(view)
            // Outside taps and the back key close the sheet without calling any menu listener.
            sheet.setCanceledOnTouchOutside(true)
            sheet.setCancelable(true)
            return sheet
        }
    }
}
