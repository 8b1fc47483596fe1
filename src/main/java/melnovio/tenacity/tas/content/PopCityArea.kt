/*
 * Shows a bottom sheet with two linked wheel pickers for choosing a city and one of its areas,
 * loaded from the asset city_area.json. The Builder collects an optional starting city and area
 * plus a Listener. create() parses the asset into a city-to-areas map, fills the city wheel with
 * the map keys and the area wheel with the chosen city's list. Turning the city wheel refills the
 * area wheel from the same map. Submit reports the two centred values after closing. Colours
 * follow AppTheme.appThemeLight.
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
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.widgets.LoopListener
import melnovio.tenacity.tas.content.widgets.LoopView
import com.google.gson.reflect.TypeToken
import core.drawable
import core.colorInt
import core.AppTheme
import core.fromJson
import core.getColorInt
import core.printInfo
import core.setupClickListener
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.reflect.Type

class PopCityArea private constructor(
    context: Context,
    theme: Int
) : Dialog(context, theme) {

    /**
     * Receives the final choice. It is called only from the submit button, never on close or
     * cancel.
     */
    interface Listener {
        fun onDataSelected(city: String, area: String)
    }

    class Builder constructor(private val context: Context) {

        private var defaultCity: String? = null
        private var defaultArea: String? = null
        private var callback: Listener? = null

        /**
         * Both values are optional. A city missing from the data is replaced by the first city,
         * and a null area falls back to whatever the area wheel centres.
         */
        fun setCityArea(city: String?, area: String?) = this.apply {
            printInfo { "PopCityArea init setCityArea $city $area" }
            this.defaultCity = city
            this.defaultArea = area
        }

        fun setOnDataSelectedListener(listener: Listener) = this.apply {
            this.callback = listener
        }

        fun create(): PopCityArea {
            val popDialog = PopCityArea(context, R.style.Theme_Light_Pure_Dialog)

            val view = LayoutInflater.from(context).inflate(R.layout.pop_city_area, null)

            val close = view.findViewById<ImageView>(R.id.close)
            close.setupClickListener {
                popDialog.dismiss()
            }
            val loadingText = view.findViewById<TextView>(R.id.loadingText)
            loadingText.text = "选择地区"
            view.setBackgroundResource(if (AppTheme.appThemeLight) R.drawable.z_ffffff_10_top else R.drawable.z_151515_10_top)
            loadingText?.setTextColor(if (AppTheme.appThemeLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            close.imageTintList = ColorStateList.valueOf(if (AppTheme.appThemeLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())

            // Any failure to open or parse the asset, or a null parse result, yields an empty map.
            // Lines are joined without separators, which JSON tolerates because line breaks
            // between tokens are only whitespace.
            val cityAreaDataMap: Map<String, List<String>> = try {
                val inputReader = InputStreamReader(context.assets.open("city_area.json"))
                val bufReader = BufferedReader(inputReader)
                val s = StringBuffer()
                var line: String? = null
                bufReader.use {
                    while ((bufReader.readLine().also { line = it }) != null) {
                        s.append(line)
                    }
                }
                val type: Type = object : TypeToken<Map<String, List<String>>>() {}.type
                (fromJson<Map<String, List<String>>>(s.toString(), type)) ?: mutableMapOf()
            }catch (e: Exception) {
                mutableMapOf()
            }

            val cityLoopView = view.findViewById<LoopView>(R.id.loopCity)
            val cityData = cityAreaDataMap.keys.toList()
            printInfo { "PopCityArea init cityDataListSize ${cityData.size}" }
            cityLoopView.putArrayList(cityData)
            cityLoopView.setNotLoop()
            // Example: with keys [A, B], setCityArea("X", null) finds index -1, so defaultCity
            // becomes "A". With setCityArea("B", "b1"), the city stays "B".
            if (cityData.indexOf(defaultCity) < 0) {
                defaultCity = cityData[0]
            }
            var city = defaultCity
            city = city ?: cityLoopView.currentItemValue

            // Only a found index moves the wheel. For "B" above, index 1 becomes currentItem.
            cityData.indexOf(defaultCity).takeIf { it >=0 }?.let { cityLoopView.currentItem = it }

            val areaLoopView = view.findViewById<LoopView>(R.id.loopArea)
            val areaData = cityAreaDataMap.get(city) ?: listOf()
            printInfo { "PopCityArea init areaDataListSize [$city] ${areaData.size}" }
            areaLoopView.putArrayList(areaData)
            areaLoopView.setNotLoop()
            // If defaultArea is not in the city's list, indexOf returns -1 and the wheel stays on
            // its initial item.
            val area = defaultArea ?: areaLoopView.currentItemValue

            areaData.indexOf(area).takeIf { it >=0 }?.let { areaLoopView.currentItem = it }

            // A city change only replaces the area list. The area wheel is not repositioned here.
            cityLoopView.setListener(object : LoopListener {
                override fun onItemSelect(index: Int) {
                    areaLoopView.putArrayList(cityAreaDataMap.get(cityLoopView.currentItemValue))
                }
            })

            val submit = view.findViewById<View>(R.id.submit)
            // The dialog is dismissed first, and then both wheels are read, so the Listener gets
            // what was centred at the moment of the tap.
            submit.setupClickListener {
                popDialog.dismiss()
                callback?.onDataSelected(cityLoopView.currentItemValue, areaLoopView.currentItemValue)
            }

            val colorTextCenter = if (AppTheme.appThemeLight) "#101418".getColorInt() else "#E9E9E9".getColorInt()
            val colorTextOuter = if (AppTheme.appThemeLight) "#AAAAAA".getColorInt() else "#AAAAAA".getColorInt()
            val colorDivider = if (AppTheme.appThemeLight) "#AAAAAA".getColorInt() else "#AAAAAA".getColorInt()
            cityLoopView.setupColors(colorTextCenter, colorTextOuter, colorDivider)
            areaLoopView.setupColors(colorTextCenter, colorTextOuter, colorDivider)

            val window = popDialog.window
            window?.decorView?.setPadding(0, 0, 0, 0)
            val lp = window?.attributes
            lp?.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window?.attributes = lp
            window?.setGravity(Gravity.BOTTOM)
            window?.setWindowAnimations(R.style.Dialog_BottomRising)

            popDialog.setContentView(view)
            popDialog.setCanceledOnTouchOutside(true)
            popDialog.setCancelable(true)

            // navigationBarDividerColor exists only from API 28, hence the version check. The bar
            // colour itself is set on every version.
            window?.navigationBarColor = Color.WHITE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window?.navigationBarDividerColor = Color.WHITE
            }

            return popDialog
        }
    }
}
