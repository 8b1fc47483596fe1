/*
 * Shows a bottom-anchored picker dialog in which the user scrolls a wheel of strings and confirms
 * one. The nested Builder collects the list, title, unit, starting index and listener, and
 * create() reads them once to build and style the dialog. The submit button dismisses the dialog
 * and then hands the wheel's current value to the listener. The close button only dismisses.
 * Colours are fixed from AppTheme.appThemeLight at creation time, so a theme change afterwards
 * does not restyle an open dialog.
 */
package melnovio.tenacity.tas.content

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.widgets.LoopView
import core.drawable
import core.AppTheme
import core.getColorInt
import core.setupClickListener

/**
 * The constructor is private, so Builder.create() is the only way to get an instance.
 */
class PopData private constructor(
    context: Context,
    theme: Int
) : Dialog(context, theme) {

    /**
     * 外部接口数据接收
     */
    interface Listener {
        fun onDataSelected(itemValue: String)
    }

    class Builder(private val context: Context) {

        private val dataList: MutableList<String> = mutableListOf()
        private var title: String? = null
        private var unit: String? = null
        private var initSelection = 0

        /**
         * The items are copied into the builder's own list, replacing any earlier call's items.
         */
        fun setData(sourceList: List<String>): Builder {
            dataList.clear()
            dataList.addAll(sourceList)
            return this
        }

        fun setTitle(value: String): Builder {
            this.title = value
            return this
        }

        fun setUnit(value: String): Builder {
            this.unit = value
            return this
        }

        /**
         * The index is applied only when the list is non-empty and the value is zero or more. For
         * example, an empty list with value 2 leaves the wheel at its default position.
         */
        fun setInitSelection(value: Int): Builder {
            this.initSelection = value
            return this
        }

        private var callback: Listener? = null

        fun setOnDataSelectedListener(onDataSelectedListener: Listener): Builder {
            this.callback = onDataSelectedListener
            return this
        }

        fun create(): PopData {
            val dialog = PopData(context, R.style.Theme_Light_Pure_Dialog)
            val rootView = LayoutInflater.from(context).inflate(R.layout.pop_data, null)
            //初始化
            //单位文字
            if (!TextUtils.isEmpty(unit)) {
                rootView.findViewById<TextView>(R.id.unitText).text = unit
            }
            //数据
            val loopView = rootView.findViewById<LoopView>(R.id.loopData).apply {
                // setNotLoop stops the wheel from wrapping, so scrolling past the last item does
                // not return to the first.
                putArrayList(dataList)
                setNotLoop()
            }
            //按钮
            rootView.findViewById<View>(R.id.submit).apply {
                // The dialog is dismissed before the listener runs. If no listener was set, the
                // tap only closes the dialog.
                setupClickListener {
                    dialog.dismiss()
                    callback?.onDataSelected(loopView.currentItemValue)
                }
            }
            val closeButton = rootView.findViewById<ImageView>(R.id.close).apply {
                setupClickListener { dialog.dismiss() }
            }
            //主标题
            rootView.findViewById<TextView>(R.id.loadingText).apply { text = title }

            val textColor: Int
            val textGray: Int

            // Only the background and the main text colour differ between the two branches. The
            // grey is the same in both.
            if (AppTheme.appThemeLight) {
                rootView.setBackgroundResource(R.drawable.z_ffffff_10_top)
                textColor = getColorInt("#101418")
                textGray = getColorInt("#AAAAAA")
            } else {
                rootView.setBackgroundResource(R.drawable.z_151515_10_top)
                textColor = getColorInt("#e9e9e9")
                textGray = getColorInt("#AAAAAA")
            }
            rootView.findViewById<TextView>(R.id.loadingText)?.apply {
                setTextColor(textColor)
            }
            closeButton.imageTintList = ColorStateList.valueOf(textColor)
            loopView.setupColors(
                textColor, textGray, textGray
            )

            if (dataList.size > 0 && initSelection >= 0) {
                loopView.currentItem = initSelection
            }

            //去除系统默认padding
            dialog.window?.decorView?.setPadding(0, 0, 0, 0)

            //设置弹窗宽高
            val layoutParams = dialog.window?.attributes
            layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT

            dialog.window?.attributes = layoutParams
            //设置弹窗位置
            dialog.window?.setGravity(Gravity.BOTTOM)

            //设置动画
            dialog.window?.setWindowAnimations(R.style.Dialog_BottomRising)
            dialog.setContentView(rootView)
            dialog.setCanceledOnTouchOutside(true)
            dialog.setCancelable(true)

            // The navigation bar is white in both light and dark themes.
            dialog.window?.navigationBarColor = Color.WHITE

            // navigationBarDividerColor exists only from API 28 (P), so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dialog.window?.navigationBarDividerColor = Color.WHITE
            }
            return dialog
        }
    }
}
