/*
 * Fetches a list of performance groups and renders it as one styled text block. onCreate sets the
 * header text, starts the request and ties the loading indicator to loadingFootprint. A successful
 * request stores the list in data and calls display, and the theme observer calls display again so
 * the colors follow theme changes.
 */
package melnovio.tenacity.tas.content

import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.FootprintInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.AppTheme
import core.CombineSpan
import core.SuperActivity
import core.getColorInt
import core.tip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AtvFootprint : SuperActivity() {

    private val topLayout by lazy { findViewById<TitleLayout>(R.id.topLayout) }

    private val content by lazy { findViewById<TextView>(R.id.content) }

    /**
     * Set true when the request starts and false on success or failure; it toggles enterLoading.
     */
    val loadingFootprint = MutableLiveData<Boolean>()

    /**
     * Stays null until a request succeeds, and display renders empty text while it is null.
     */
    var data: List<FootprintInfo>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_footprint)

        topLayout.loadingText.text = "我的业绩"

        request()

        // LiveData hands an observer the latest value once the activity is active, so registering
        // after request() still shows the loading state.
        loadingFootprint.observe(this) {
            topLayout.enterLoading.visibility = if (it) View.VISIBLE else View.GONE
        }

        AppTheme.light.observe(this) {
            display()
        }
    }

    fun display() {
        val titleColor = getColorInt(if (AppTheme.appThemeLight) "#101418" else "#E9E9E9")
        val itemColor = getColorInt(if (AppTheme.appThemeLight) "#566470" else "#FFFFFF")
        // Each group becomes a title line at 1.1x size, its items joined by newlines at 0.8x size,
        // then a trailing newline.
        content.text = CombineSpan().apply {
            data?.forEach {
                add(it.titleText + "\n", listOf(ForegroundColorSpan(titleColor), RelativeSizeSpan(1.1F)))
                val inner =
                    it.performanceList?.joinToString(separator = "\n") { item ->
                        buildString {
                            // Pads with full-width spaces so the columns line up. A 3-character
                            // title gets 4 spaces and reaches 7.
                            append(item.performanceTitle.orEmpty().blankTo(7))
                            append(" 今日:${item.todayNumDesc.orEmpty().replace(" ", "").blankTo(4)}")
                            append("\t ${item.yesterdayNumDesc.orEmpty()}")
                        }
                    } ?: ""
                add(inner, listOf(ForegroundColorSpan(itemColor), RelativeSizeSpan(0.8F)))
                add("\n")
            }
        }
    }

    /** Pads the string with full-width spaces up to [targetLength] characters. */
    private fun String.blankTo(targetLength: Int): String {
        // coerceAtLeast(0) leaves longer strings unchanged: a length of 9 with a target of 7 adds
        // no spaces.
        return this + "　".repeat((targetLength - length).coerceAtLeast(0))
    }

    private fun request() {
        lifecycleScope.launch(Dispatchers.Main) {
            loadingFootprint.value = true
            processRequest {
                api.footprint()
            }.onSuccess {
                // LiveData.value must be set on the main thread.
                withContext(Dispatchers.Main) {
                    loadingFootprint.value = false
                    data = it
                    display()
                }
            }.onFailure {
                // On failure, data and the shown text stay as they were and only the loading
                // indicator is cleared.
                tip("哪里出问题了.请退出重新进入足迹刷新数据")
                withContext(Dispatchers.Main) {
                    loadingFootprint.value = false
                }
            }
        }
    }

}
