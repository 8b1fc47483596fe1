// Stand-in for the FaceUnity beauty module of Zego's sample (not published anywhere): the beauty
// control panel. One seek bar per beauty value (view id = the module's beauty_box id, 0..100 ->
// 0..1) and one button per filter plus a filter level bar (id beauty_seek_bar). Each change is
// saved in BeautyParameterModel and reported to the OnFUControlListener.
package im.zego.expressample.faceu.demo.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import im.zego.expressample.faceu.demo.faceunity.OnFUControlListener
import im.zego.expressample.faceu.demo.view.entity.BeautyParameterModel
import im.zego.expresssample.faceu.demo.R

class BeautyControlView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ScrollView(context, attrs) {

    private class Item(val viewId: Int, val label: String, val report: (OnFUControlListener, Float) -> Unit)

    private val items = listOf(
        Item(R.id.beauty_box_skin_detect, "精准美肤") { l, v -> l.onSkinDetectSelected(v) },
        Item(R.id.beauty_box_heavy_blur, "美肤类型") { l, v -> l.onHeavyBlurSelected(v) },
        Item(R.id.beauty_box_blur_level, "磨皮") { l, v -> l.onBlurLevelSelected(v) },
        Item(R.id.beauty_box_color_level, "美白") { l, v -> l.onColorLevelSelected(v) },
        Item(R.id.beauty_box_red_level, "红润") { l, v -> l.onRedLevelSelected(v) },
        Item(R.id.beauty_box_eye_bright, "亮眼") { l, v -> l.onEyeBrightSelected(v) },
        Item(R.id.beauty_box_tooth_whiten, "美牙") { l, v -> l.onToothWhitenSelected(v) },
        Item(R.id.beauty_box_eye_enlarge, "大眼") { l, v -> l.onEyeEnlargeSelected(v) },
        Item(R.id.beauty_box_cheek_thinning, "瘦脸") { l, v -> l.onCheekThinningSelected(v) },
        Item(R.id.beauty_box_cheek_narrow, "窄脸") { l, v -> l.onCheekNarrowSelected(v) },
        Item(R.id.beauty_box_cheek_v, "V脸") { l, v -> l.onCheekVSelected(v) },
        Item(R.id.beauty_box_cheek_small, "小脸") { l, v -> l.onCheekSmallSelected(v) },
        Item(R.id.beauty_box_intensity_chin, "下巴") { l, v -> l.onIntensityChinSelected(v) },
        Item(R.id.beauty_box_intensity_forehead, "额头") { l, v -> l.onIntensityForeheadSelected(v) },
        Item(R.id.beauty_box_intensity_nose, "瘦鼻") { l, v -> l.onIntensityNoseSelected(v) },
        Item(R.id.beauty_box_intensity_mouth, "嘴型") { l, v -> l.onIntensityMouthSelected(v) },
    )

    /** Filter name -> label. */
    private val filters = linkedMapOf(
        "origin" to "原图",
        "fennen1" to "粉嫩",
        "lengsediao1" to "冷色调",
        "nuansediao1" to "暖色调",
        "xiaoqingxin6" to "清新",
        "bailiang2" to "白亮",
    )

    private var listener: OnFUControlListener? = null
    // Set while the controls are refreshed from the model, so the refresh reports nothing.
    private var refreshing = false
    private val seekBars = mutableMapOf<Int, SeekBar>()
    private val filterGroup = RadioGroup(context)
    private val filterLevelBar = SeekBar(context)

    init {
        setBackgroundColor(Color.argb(230, 0, 0, 0))
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        addView(column, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        for (item in items) {
            val bar = SeekBar(context).apply {
                id = item.viewId
                max = 100
                setOnSeekBarChangeListener(onChange { value ->
                    BeautyParameterModel.setValue(item.viewId, value)
                    listener?.let { item.report(it, value) }
                })
            }
            seekBars[item.viewId] = bar
            column.addView(row(item.label, bar))
        }
        filterGroup.orientation = LinearLayout.HORIZONTAL
        for ((name, label) in filters) {
            filterGroup.addView(RadioButton(context).apply {
                id = View.generateViewId()
                tag = name
                text = label
                setTextColor(Color.WHITE)
            })
        }
        filterGroup.setOnCheckedChangeListener { group, checkedId ->
            val name = group.findViewById<RadioButton>(checkedId)?.tag as? String ?: return@setOnCheckedChangeListener
            if (refreshing) return@setOnCheckedChangeListener
            BeautyParameterModel.setFilter(name)
            val level = BeautyParameterModel.getFilterLevel(name)
            refresh { filterLevelBar.progress = (level * 100).toInt() }
            listener?.onFilterNameSelected(name)
            listener?.onFilterLevelSelected(level)
        }
        column.addView(filterGroup)
        filterLevelBar.id = R.id.beauty_seek_bar
        filterLevelBar.max = 100
        filterLevelBar.setOnSeekBarChangeListener(onChange { value ->
            val name = BeautyParameterModel.sFilter?.filterName() ?: return@onChange
            BeautyParameterModel.setFilterLevel(name, value)
            listener?.onFilterLevelSelected(value)
        })
        column.addView(row("滤镜", filterLevelBar))
        onResume()
    }

    fun setOnFUControlListener(listener: OnFUControlListener) {
        this.listener = listener
    }

    /** Shows the values saved in BeautyParameterModel. */
    fun onResume() {
        refresh {
            for ((viewId, bar) in seekBars) {
                bar.progress = (BeautyParameterModel.getValue(viewId) * 100).toInt()
            }
            val name = BeautyParameterModel.sFilter?.filterName()
            filterGroup.clearCheck()
            for (i in 0 until filterGroup.childCount) {
                val button = filterGroup.getChildAt(i)
                if (button.tag == name) filterGroup.check(button.id)
            }
            filterLevelBar.progress = (BeautyParameterModel.getFilterLevel(name ?: "") * 100).toInt()
        }
    }

    private fun refresh(block: () -> Unit) {
        refreshing = true
        try {
            block()
        } finally {
            refreshing = false
        }
    }

    private fun onChange(report: (Float) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (!refreshing) report(progress / 100f)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    private fun row(label: String, bar: SeekBar) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
        addView(TextView(context).apply {
            text = label
            setTextColor(Color.WHITE)
            minWidth = (64 * resources.displayMetrics.density).toInt()
        })
        addView(bar, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
}
