/*
 * Shows a bottom-anchored year/month/day picker dialog built from three LoopView wheels and
 * reports the chosen date to a Listener. Builder setters only store optional values, and create()
 * turns them into wheel contents and start positions, wires the wheels to the dialog's close and
 * submit buttons, and applies theme colours and window layout. A single listener on the year and
 * month wheels rebuilds the day wheel, so the day count always matches the month shown. Positions
 * are zero-based indexes into label lists, while the values reported back are parsed from those
 * labels.
 */
package melnovio.tenacity.tas.content

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.widgets.LoopListener
import melnovio.tenacity.tas.content.widgets.LoopView
import core.drawable
import core.colorInt
import core.AppTheme
import core.getColorInt
import core.setupClickListener
import java.util.Calendar

/**
 * The constructor is private, so instances come only from Builder.create(), which does all the
 * view setup.
 */
class PopTime private constructor(context: Context, theme: Int) : Dialog(context, theme) {

    /**
     * Called once per submit, after the dialog is dismissed, with the month as 1 to 12 rather than
     * a Calendar month index.
     */
    interface Listener {
        fun onDataSelected(year: Int, month: Int, day: Int)
    }

    class Builder(private val context: Context) {
        private val dataList: MutableList<String> = arrayListOf()
        /**
         * The year and date fields stay null until their setter runs; null means the default year
         * range or start positions are used.
         */
        private var maxYear: Int? = null
        private var minYear: Int? = null
        private var defaultYear: Int? = null
        private var defaultMonth: Int? = null
        private var defaultDay: Int? = null
        private var callback: Listener? = null
        private var title: String? = null

        fun setYearLimit(minY: Int, maxY: Int): Builder {
            maxYear = maxY
            minYear = minY
            return this
        }

        fun setDefaultDate(year: Int, month: Int, day: Int): Builder {
            defaultYear = year
            defaultMonth = month
            defaultDay = day
            return this
        }

        fun setTitle(value: String): Builder {
            title = value
            return this
        }

        fun setOnDataSelectedListener(onDataSelectedListener: Listener): Builder {
            callback = onDataSelectedListener
            return this
        }
        fun create(): PopTime {
            // The dialog is created before the views so the close and submit lambdas can capture
            // it.
            val dialog = PopTime(context, R.style.Theme_Light_Pure_Dialog)
            val view = LayoutInflater.from(context).inflate(R.layout.pop_time, null)
            val close = view.findViewById<ImageView>(R.id.close)
            close.setupClickListener {
                dialog.dismiss()
            }
            val loadingText = view.findViewById<TextView>(R.id.loadingText)
            loadingText.text = title
            val loopDay = view.findViewById<LoopView>(R.id.loopDay)
            // The day list starts at 31 entries, so any default day can be set. Once all the
            // initial positions are set, the year/month listener fits it to the month shown.
            loopDay.putArrayList(numberLabels(1,31))
            loopDay.setNotLoop()
            val currentYear = Calendar.getInstance()
                .get(Calendar.YEAR)
            val loopYear = view.findViewById<LoopView>(R.id.loopYear)
            val maxYear = maxYear
            val minYear = minYear
            if (maxYear != null && minYear != null) {
                // With a limit of 2000 to 2010 the count is 2010 - 2000 + 1 = 11, giving labels
                // "2000".."2010" with index 0 on the minimum year; a maximum more than one below
                // the minimum makes the count negative and numberLabels throws.
                loopYear.putArrayList(numberLabels(minYear, maxYear - minYear + 1))
                loopYear.setCurrentItem(0)
                loopYear.setNotLoop()
            } else {
                // With no limit the wheel runs from 1950 up to the current year, and the next line
                // selects the last entry, the current year.
                loopYear.putArrayList(numberLabels(1950, currentYear - 1950 + 1))
                loopYear.setCurrentItem(currentYear - 1950)
                loopYear.setNotLoop()
            }
            val loopMonth = view.findViewById<LoopView>(R.id.loopMonth)
            loopMonth.putArrayList(numberLabels(1, 12))
            // Index 6 is the label "07", the month shown when no default date is given.
            loopMonth.setCurrentItem(6)
            loopMonth.setNotLoop()
            val defaultYear = defaultYear
            val defaultMonth = defaultMonth
            val defaultDay = defaultDay
            // Defaults apply only when all three parts were set; each is turned into an index, for
            // example day 15 becomes 14 and month 3 becomes 2.
            if (defaultYear != null && defaultMonth != null && defaultDay != null) {
                loopDay.setCurrentItem(defaultDay - 1)
                loopMonth.setCurrentItem(defaultMonth - 1)

                if (maxYear != null && minYear != null) {
                    // The year index is the offset from the first label, minYear here and 1950 on
                    // the next branch, so it must match the range chosen above.
                    loopYear.setCurrentItem(defaultYear - minYear)
                } else {
                    loopYear.setCurrentItem(defaultYear - 1950)
                }
            }
            // The item argument is ignored; the current year and month are read straight from the
            // wheels, so one listener serves both.
            val listener = object : LoopListener {
                override fun onItemSelect(item: Int) {
                    val cal = Calendar.getInstance()
                    // Calendar months are zero-based, so the label value is reduced by one.
                    cal.set(
                        loopYear.getCurrentItemValue().toInt(),
                        loopMonth.getCurrentItemValue().toInt() - 1,
                        1
                    )
                    // rolling back from the 1st lands on the last day of the selected month
                    cal.roll(Calendar.DATE, false)
                    val maxDate = cal[Calendar.DATE]
                    // The old day index must be read before putArrayList replaces the list.
                    val lastDay = loopDay.getCurrentItem()
                    loopDay.putArrayList(numberLabels(1, maxDate))
                    // An index past the new month is clamped to its last day: index 30 (day 31) on
                    // moving to April, where maxDate is 30, becomes 29 (day 30).
                    val finalDay = if (lastDay >= maxDate) {
                        maxDate - 1
                    } else {
                        lastDay
                    }
                    loopDay.setCurrentItem(finalDay)
                }
            }
            loopYear.setListener(listener)
            loopMonth.setListener(listener)
            // Running the listener once fits the day wheel to the starting year and month and
            // clamps a default day that the month lacks.
            listener.onItemSelect(0)
            val submit = view.findViewById<View>(R.id.submit)
            submit.setupClickListener {
                dialog.dismiss()
                callback?.onDataSelected(
                    loopYear.getCurrentItemValue().toInt(),
                    loopMonth.getCurrentItemValue().toInt(),
                    loopDay.getCurrentItemValue().toInt()
                )
            }

            // The theme flag is read once here, so the dialog keeps these colours even if the
            // theme changes while it is open.
            view.setBackgroundResource(
                if (AppTheme.appThemeLight) {
                    R.drawable.z_ffffff_10_top
                } else {
                    R.drawable.z_151515_10_top
                }
            )
            loadingText?.setTextColor(
                if (AppTheme.appThemeLight) {
                    "#101418".getColorInt()
                } else {
                    "#E9E9E9".getColorInt()
                }
            )
            close.imageTintList = ColorStateList.valueOf(
                if (AppTheme.appThemeLight) {
                    "#101418".getColorInt()
                } else {
                    "#E9E9E9".getColorInt()
                }
            )

            // Only the first colour differs between themes; the second and third are the same in
            // both branches.
            loopYear.setupColors(
                if (AppTheme.appThemeLight) {
                    "#101418".getColorInt()
                } else {
                    "#E9E9E9".getColorInt()
                },
                if (AppTheme.appThemeLight) {
                    "#AAAAAA".getColorInt()
                } else {
                    "#AAAAAA".getColorInt()
                },
                if (AppTheme.appThemeLight) {
                    "#AAAAAA".getColorInt()
                } else {
                    "#AAAAAA".getColorInt()
                }
            )
            loopMonth.setupColors(
                if (AppTheme.appThemeLight) {
                    "#101418".getColorInt()
                } else {
                    "#E9E9E9".getColorInt()
                },
                if (AppTheme.appThemeLight) {
                    "#AAAAAA".getColorInt()
                } else {
                    "#AAAAAA".getColorInt()
                },
                if (AppTheme.appThemeLight) {
                    "#AAAAAA".getColorInt()
                } else {
                    "#AAAAAA".getColorInt()
                }
            )
            loopDay.setupColors(
                if (AppTheme.appThemeLight) {
                    "#101418".getColorInt()
                } else {
                    "#E9E9E9".getColorInt()
                },
                if (AppTheme.appThemeLight) {
                    "#AAAAAA".getColorInt()
                } else {
                    "#AAAAAA".getColorInt()
                },
                if (AppTheme.appThemeLight) {
                    "#AAAAAA".getColorInt()
                } else {
                    "#AAAAAA".getColorInt()
                }
            )

            val window = dialog.window
            // Zero decor padding and a MATCH_PARENT width make the sheet span the full screen
            // width at the bottom.
            window?.decorView?.setPadding(0, 0, 0, 0)
            val lp = window?.attributes
            lp?.width = WindowManager.LayoutParams.MATCH_PARENT
            lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
            // The attributes are assigned back so the changed width and height take effect.
            window?.attributes = lp
            window?.setGravity(Gravity.BOTTOM)
            window?.setWindowAnimations(R.style.Dialog_BottomRising)
            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(true)
            dialog.setCancelable(true)

            // The navigation bar is set to white in both themes; the divider colour exists only
            // from API 28, hence the version check.
            window?.navigationBarColor = Color.WHITE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window?.navigationBarDividerColor = Color.WHITE
            }
            return dialog
        }

        /**
         * Returns count labels counting up from startNum, with single digits zero-padded, so
         * numberLabels(1, 12) gives "01".."12". A count of 0 gives an empty list, and a negative
         * count throws.
         */
        private fun numberLabels(startNum: Int, count: Int): List<String> {
            // The loop fills every slot, and filterNotNull turns the nullable array into a
            // List<String>.
            val labels = arrayOfNulls<String>(count)
            for (i in startNum until count + startNum) {
                labels[i - startNum] = (if (i < 10) "0" else "") + i
            }
            return labels.toList().filterNotNull()
        }
    }
}
