/*
 * Shows and edits three prices (text, voice and video, per the KDoc) by stepping each through a
 * list of allowed values that the server sends. request() fetches all three configs and posts them
 * into LiveData. Each observer then shows the current price, enables or dims the plus and minus
 * buttons, and binds their clicks. A click calls requestSet*, which picks the next price from the
 * list, sends it, then calls request() again, so the observers redraw from the server's new state.
 * loading and loadingSet feed two handlers built on topLayout, and the AppTheme.light observer
 * recolors every label and button.
 */
package melnovio.tenacity.tas.content

import android.content.res.ColorStateList
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.SetPriceInfo
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.AppTheme
import core.SuperActivity
import core.getColorInt
import core.setupClickListener
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文字、语音、视频价格
 */
class AtvSetPrice : SuperActivity() {

    /**
     * loading is true for the whole three-config fetch in request(). loadingSet is true only while
     * a single set call is in flight. Each one feeds its own handler on topLayout.
     */
    val loading = MutableLiveData<Boolean>()
    val loadingSet = MutableLiveData<Boolean>()
    /**
     * These hold the last successful response per price kind. requestSet* reads .value from them,
     * so they stay null until the first fetch succeeds, and then the set methods return early.
     */
    val textConfigs = MutableLiveData<SetPriceInfo>()
    val videoConfigs = MutableLiveData<SetPriceInfo>()
    val voiceConfigs = MutableLiveData<SetPriceInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.atv_set_price)

        val topLayout: TitleLayout = findViewById(R.id.topLayout)

        // Assigning replaces all existing paint flags with the underline flag alone. It does not
        // add the underline to the flags already set.
        ruleTitleVoice.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        ruleTitleVideo.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        ruleTitleText.paint.flags = Paint.UNDERLINE_TEXT_FLAG

        // A new LoadingStateHandler wrapping topLayout is built and invoked on every emission.
        loading.observe(this) {
            LoadingStateHandler(topLayout)(it)
        }

        loadingSet.observe(this) {
            LoadingVisibilityHandler(topLayout)(it)
        }

        // The video buttons start disabled and dimmed, so nothing can be tapped before
        // videoConfigs first arrives.
        plusVideo.isEnabled = false
        plusVideo.alpha = 0.3f
        minusVideo.isEnabled = false
        minusVideo.alpha = 0.3f

        videoConfigs.observe(this) { info ->
            lv.text = "当前等级 ${info?.anchorLevel}"
            val nowVideoPe = info?.nowVideoPe ?: 0
            priceVideo.text = nowVideoPe.toString()
            ruleTitleVideo.setupClickListener(ShowVideoRulesListener(this@AtvSetPrice, info))

            val list = info?.videoPeList
            // Treats the list's first entry as the lowest price and its last as the highest. An
            // empty or null list gives 0 for both.
            val max = if (list.isNullOrEmpty()) 0 else list.last()
            val min = if (list.isNullOrEmpty()) 0 else list.first()

            // Example: with the list [10, 20, 30], a price of 20 enables both buttons. A price of
            // 30 dims plus, and 10 dims minus. With an empty list and a price of 0, both are
            // dimmed.
            if(nowVideoPe >= max) {
                plusVideo.isEnabled = false
                plusVideo.alpha = 0.3f
            } else {
                plusVideo.isEnabled = true
                plusVideo.alpha = 1f
            }

            if(nowVideoPe <= min) {
                minusVideo.isEnabled = false
                minusVideo.alpha = 0.3f
            } else {
                minusVideo.isEnabled = true
                minusVideo.alpha = 1f
            }

            // The click listeners are set again on every emission. Each lambda reads
            // videoConfigs.value at click time, not the info captured here.
            minusVideo.setupClickListener { requestSetVideo(false) }
            plusVideo.setupClickListener { requestSetVideo(true) }

        }


        plusVoice.isEnabled = false
        plusVoice.alpha = 0.3f
        minusVoice.isEnabled = false
        minusVoice.alpha = 0.3f

        // Voice uses the same nowVideoPe and videoPeList fields as video, just read from
        // voiceConfigs.
        voiceConfigs.observe(this) { info ->
            val price = info?.nowVideoPe ?: 0
            priceVoice.text = price.toString()
            ruleTitleVoice.setupClickListener(ShowVoiceRulesListener(this@AtvSetPrice, info))

            val list = info?.videoPeList
            val max = if (list.isNullOrEmpty()) 0 else list.last()
            val min = if (list.isNullOrEmpty()) 0 else list.first()
            if(price >= max) {
                plusVoice.isEnabled = false
                plusVoice.alpha = 0.3f
            } else {
                plusVoice.isEnabled = true
                plusVoice.alpha = 1f
            }

            if(price <= min) {
                minusVoice.isEnabled = false
                minusVoice.alpha = 0.3f
            } else {
                minusVoice.isEnabled = true
                minusVoice.alpha = 1f
            }

            minusVoice.setupClickListener { requestSetVoice(false) }
            plusVoice.setupClickListener { requestSetVoice(true) }

        }


        plusText.isEnabled = false
        plusText.alpha = 0.3f
        minusText.isEnabled = false
        minusText.alpha = 0.3f

        // Text reads nowChatPe and chatPeList instead; the button logic is the same.
        textConfigs.observe(this) { info ->
            val price = info?.nowChatPe ?: 0
            priceText.text = price.toString()
            ruleTitleText.setupClickListener(ShowTextRulesListener(this@AtvSetPrice, info))

            val list = info?.chatPeList
            val max = if (list.isNullOrEmpty()) 0 else list.last()
            val min = if (list.isNullOrEmpty()) 0 else list.first()
            if(price >= max) {
                plusText.isEnabled = false
                plusText.alpha = 0.3f
            } else {
                plusText.isEnabled = true
                plusText.alpha = 1f
            }

            if(price <= min) {
                minusText.isEnabled = false
                minusText.alpha = 0.3f
            } else {
                minusText.isEnabled = true
                minusText.alpha = 1f
            }

            minusText.setupClickListener { requestSetText(false) }
            plusText.setupClickListener { requestSetText(true) }

        }

        // Fetching starts only after every observer is registered.
        this.request()

        AppTheme.light.observe(this@AtvSetPrice) {
            // Every tint and text color below gets this one value, chosen only by whether
            // AppTheme.light is true.
            val lightColor = if (it) getColorInt("#101418") else getColorInt("#E9E9E9")
            //文字
            minusText.imageTintList = ColorStateList.valueOf(lightColor)
            plusText.imageTintList = ColorStateList.valueOf(lightColor)
            currentPriceText.setTextColor(lightColor)
            unitText.setTextColor(lightColor)
            priceText.setTextColor(lightColor)

            //语音
            minusVoice.imageTintList = ColorStateList.valueOf(lightColor)
            plusVoice.imageTintList = ColorStateList.valueOf(lightColor)
            currentPriceVoice.setTextColor(lightColor)
            unitVoice.setTextColor(lightColor)
            priceVoice.setTextColor(lightColor)

            //视频
            minusVideo.imageTintList = ColorStateList.valueOf(lightColor)
            plusVideo.imageTintList = ColorStateList.valueOf(lightColor)
            currentPriceVideo.setTextColor(lightColor)
            unitVideo.setTextColor(lightColor)
            priceVideo.setTextColor(lightColor)

            lv.setTextColor(lightColor)

            textPrice.setTextColor(lightColor)
            ruleTitleText.setTextColor(lightColor)

            voicePrice.setTextColor(lightColor)
            ruleTitleVoice.setTextColor(lightColor)

            videoPrice.setTextColor(lightColor)
            ruleTitleVideo.setTextColor(lightColor)
        }
    }

    private fun request() {
        // This is set on the main thread before launching. It is cleared only after all three
        // calls have finished.
        this.loading.value = true
        this.lifecycleScope.launch(Dispatchers.IO) {
            // The three calls run one after another on the IO dispatcher. postValue is used
            // because the code is off the main thread. A failed call posts nothing, so that
            // section keeps its previous value.
            processRequest { api.getTextPrice() }.onSuccess { textConfigs.postValue(it) }
            processRequest { api.getVoicePrice() }.onSuccess { voiceConfigs.postValue(it) }
            processRequest { api.getVideoPrice() }.onSuccess { videoConfigs.postValue(it) }
            // The final step switches to Main, because LiveData.value may only be set on the main
            // thread.
            withContext(Dispatchers.Main) {
                this@AtvSetPrice.loading.value = false
            }
        }
    }

    /**
     * Computes the next text price from chatPeList and the current nowChatPe, sends it, then
     * reloads all three configs.
     */
    internal fun requestSetText(plus: Boolean) {
        val chatPeList = textConfigs.value?.chatPeList ?: emptyList()
        if (chatPeList.isEmpty()) {
            return
        }
        val nowChatPe = textConfigs.value?.nowChatPe ?: 0
        // Example: with [10, 20, 30] and a current price of 20, plus sends 30 and minus sends 10.
        // At index 0, minus stays at 10. A current price of 15 is not in the list, so 10 is sent
        // in either direction.
        val index = chatPeList.indexOf(nowChatPe)
        // Not in the list: fall back to the first price, otherwise step one entry up or down
        val price = if (index == -1) chatPeList[0]
        else if (plus) chatPeList[min(index + 1, chatPeList.size)]
        else chatPeList[max(index - 1, 0)]
        loadingSet.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            // The outcome of the set call is not checked here. The refresh that follows shows
            // whatever price the server now reports.
            processRequest { api.setTextPrice(price) }
            withContext(Dispatchers.Main) {
                loadingSet.value = false
                // Runs on Main after the set call ends. The refresh re-fires all three observers,
                // which recompute the button states.
                request()
            }
        }
    }

    internal fun requestSetVoice(plus: Boolean) {
        val videoPeList = voiceConfigs.value?.videoPeList ?: emptyList()
        if (videoPeList.isEmpty()) {
            return
        }
        val nowVideoPe = voiceConfigs.value?.nowVideoPe ?: 0
        val index = videoPeList.indexOf(nowVideoPe)
        // Same stepping as requestSetText, applied to voiceConfigs. A price that is missing from
        // the list falls back to its first entry.
        val price = if (index == -1) videoPeList[0]
        else if (plus) videoPeList[min(index + 1, videoPeList.size)]
        else videoPeList[max(index - 1, 0)]
        loadingSet.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            processRequest { api.setVoicePrice(price) }
            withContext(Dispatchers.Main) {
                loadingSet.value = false
                request()
            }
        }
    }

    internal fun requestSetVideo(plus: Boolean) {
        val videoPeList = videoConfigs.value?.videoPeList ?: emptyList()
        if (videoPeList.isEmpty()) {
            return
        }
        val nowVideoPe = videoConfigs.value?.nowVideoPe ?: 0
        val index = videoPeList.indexOf(nowVideoPe)
        // Same stepping again, applied to videoConfigs.videoPeList and nowVideoPe.
        val price = if (index == -1) videoPeList[0]
        else if (plus) videoPeList[min(index + 1, videoPeList.size)]
        else videoPeList[max(index - 1, 0)]
        loadingSet.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            processRequest { api.setVideoPrice(price) }
            withContext(Dispatchers.Main) {
                loadingSet.value = false
                request()
            }
        }
    }

    /**
     * These view lookups are lazy, so findViewById first runs when a field is touched. That
     * happens after setContentView in onCreate. lv receives the anchorLevel text from
     * videoConfigs.
     */
    private val lv: TextView by lazy { findViewById(R.id.lv) }

    private val textPrice: TextView by lazy { findViewById(R.id.textPrice) }
    private val voicePrice: TextView by lazy { findViewById(R.id.voicePrice) }
    private val videoPrice: TextView by lazy { findViewById(R.id.videoPrice) }

    private val currentPriceText: TextView by lazy { findViewById(R.id.currentPriceText) }
    private val currentPriceVoice: TextView by lazy { findViewById(R.id.currentPriceVoice) }
    private val currentPriceVideo: TextView by lazy { findViewById(R.id.currentPriceVideo) }


    private val unitText: TextView by lazy { findViewById(R.id.unitText) }
    private val unitVoice: TextView by lazy { findViewById(R.id.unitVoice) }
    private val unitVideo: TextView by lazy { findViewById(R.id.unitVideo) }


    private val priceText: TextView by lazy { findViewById(R.id.priceText) }
    private val ruleTitleText: TextView by lazy { findViewById(R.id.ruleTitleText) }
    private val plusText: ImageView by lazy { findViewById(R.id.plusText) }
    private val minusText: ImageView by lazy { findViewById(R.id.minusText) }


    private val priceVoice: TextView by lazy { findViewById(R.id.priceVoice) }
    private val ruleTitleVoice: TextView by lazy { findViewById(R.id.ruleTitleVoice) }
    private val plusVoice: ImageView by lazy { findViewById(R.id.plusVoice) }
    private val minusVoice: ImageView by lazy { findViewById(R.id.minusVoice) }


    private val priceVideo: TextView by lazy { findViewById(R.id.priceVideo) }
    private val ruleTitleVideo: TextView by lazy { findViewById(R.id.ruleTitleVideo) }
    private val plusVideo: ImageView by lazy { findViewById(R.id.plusVideo) }
    private val minusVideo: ImageView by lazy { findViewById(R.id.minusVideo) }

    internal val contentLayout: View by lazy { findViewById(R.id.contentLayout) }

}
