/*
 * Queues gift animations and plays them one at a time, using an SVGA player or a side-by-side
 * alpha MP4 player depending on each gift's effect type. While attached, it observes three
 * live-data sources (incoming messages, history gift messages and a shared test stream), and each
 * passes its gift through pending into the queue. The animationPlaying flag and dataList are the
 * shared state: pending starts playback only when idle, and finished, failed or skipped gifts call
 * playingNext while the view is attached to pull the next one. Detaching stops both players and
 * clears the flag; attaching resumes whatever is still queued.
 */
package melnovio.tenacity.tas.content

import android.content.Context
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.selfId
import melnovio.tenacity.tas.model.AppGiftMessage
import melnovio.tenacity.tas.model.GiftInfo
import melnovio.tenacity.tas.model.toGiftInfo
import com.iielse.giftplayer.GiftPlayerView
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import core.systemWindowInsetsTop
import core.observe
import core.printInfo
import core.requireDownloadFile
import core.SignalSDK
import java.net.URL

class GiftAnimationLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) :
    FrameLayout(context, attributeSet) {

    companion object {
        /**
         * Lives in the companion, so any value posted here is queued by every attached instance of
         * this layout.
         */
        val testGift = MutableLiveData<GiftInfo>()
    }

    /**
     * True from the moment a gift is dequeued until the queue is found empty or the view detaches,
     * including the asynchronous download or parse; it stops pending from starting a second
     * animation over a running one.
     */
    private var animationPlaying = false
    private val giftPlayerView by lazy { findViewById<GiftPlayerView>(R.id.giftPlayerView) }
    private val svgaImageView by lazy { findViewById<SVGAImageView>(R.id.svgaImageView) }
    /**
     * First-in, first-out: pending appends and playingNext removes index 0.
     */
    private val dataList: MutableList<GiftInfo> = mutableListOf()

    init {
        LayoutInflater.from(context).inflate(R.layout.unit_gift_animation, this, true)
    }


    /**
     * If an animation is running, its completion callback will eventually reach this gift through
     * playingNext.
     */
    private fun pending(data: GiftInfo) {
        printInfo { "pending appGiftMessage $data" }
        dataList.add(data)
        if (!animationPlaying) {
            playingNext()
        }
    }

    /**
     * Unplayable gifts are skipped by recursing. For example, with a queue of a gift with a null
     * srcUrl followed by an mp4 gift, the first is dropped and the mp4 starts in the same call.
     */
    private fun playingNext() {
        if (dataList.isEmpty()) {
            animationPlaying = false
        } else {
            animationPlaying = true
            val info = dataList.removeAt(0)
            val url = info.srcUrl
            if (url.isNullOrEmpty()) {
                playingNext()
            } else {
                val dynamicEffect = info.dynamicEffect
                // Only "svga" and "mp4" are played; any other value, null included, drops the
                // gift.
                when (dynamicEffect) {
                    "svga" -> {
                        displaySvga(url)
                    }
                    "mp4" -> {
                        displayMp4(url)
                    }
                    else -> {
                        playingNext()
                    }
                }
            }
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isInEditMode) return
        // Queues only gift messages from a sender other than selfId whose received status is not
        // yet read, and marks each one read through SignalSDK before queueing it.
        SignalSDK.receivedMessage.observe(this) {
            val content = it?.content
            if (it != null && content is AppGiftMessage) {
                if (it.senderUserId != selfId
                        ?.toString() && !it.receivedStatus.isRead
                ) {
                    printInfo { "receivedMessage appGiftMessage ${it.messageId} ${it.receivedStatus}" }
                    SignalSDK.setMessageReceivedStatusAsRead(it.messageId)
                    pending(content.toGiftInfo)
                }
            }
        }
        SignalSDK.historyGiftMessage.observe(this) {
            if (it != null) {
                printInfo { "historyGiftMessage appGiftMessage " }
                pending(it.toGiftInfo)
            }
        }

        testGift.observe(this) {
            if (it != null) {
                printInfo { "historyGiftMessage appGiftMessage " }
                pending(it)
            }
        }
        // Gifts still queued from before a detach play on.
        if (!animationPlaying) playingNext()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops both players when the view leaves the window; their callbacks are dropped, so the
        // queue is free to start again on the next attach.
        giftPlayerView.release()
        svgaImageView.stopAnimation(true)
        animationPlaying = false
    }


    private fun displayMp4(url: String) {
        requireDownloadFile(url) {
            // A download that completes after detach is dropped without advancing the queue.
            if (!isAttachedToWindow) return@requireDownloadFile
            if (it == null) {
                playingNext()
            } else {
                var retriever: MediaMetadataRetriever? = null
                try {
                    retriever = MediaMetadataRetriever()
                    retriever.setDataSource(it.absolutePath)
                    val width =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                            ?.toIntOrNull() ?: 0
                    // Color and alpha sit side by side in the frame, so the visible width is half
                    val halfWidth = width / 2
                    val height =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                            ?.toIntOrNull() ?: 0
                    val animationWidth = giftPlayerView.width
                    val animationHeight = giftPlayerView.height
                    printInfo { "UnitGiftAnimation displayMp4 [${halfWidth}x$height] ${it.absolutePath}" }
                    // The offset is applied only when all four sizes are known. Example: a
                    // 1500x1334 video (halfWidth 750) in a 1080x1920 view gives (1920-1334)/2 ×
                    // 750/1080 ≈ 293 × 0.694 ≈ 203.5, plus the top inset.
                    if (halfWidth > 0 && height > 0 && animationHeight > 0 && animationWidth > 0) {
                        giftPlayerView.translationY = systemWindowInsetsTop + ((animationHeight - height) / 2f * (1f * halfWidth / animationWidth))
                    } else {
                        giftPlayerView.translationY = 0f
                    }
                    retriever.release()
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                    it.delete()
                    try {
                        retriever?.release()
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                    playingNext()
                    return@requireDownloadFile
                }
                giftPlayerView.setScaleType(0)
                // Matches the halving of the width above: color on the left, alpha on the right.
                giftPlayerView.setAlphaMode(GiftPlayerView.GiftRenderer.AlphaMode.LeftColorRightAlpha)
                giftPlayerView.setVideoFromSD(it.absolutePath)
                // Both normal end and playback error advance the queue, so one bad video does not
                // stall later gifts.
                giftPlayerView.setOnVideoEndedListener {
                    playingNext()
                }
                giftPlayerView.setOnErrorListener { _, _, _ ->
                    playingNext()
                    true
                }
            }
        }
    }

    private fun displaySvga(url: String) {
        // Parsing is asynchronous; the flag stays set until onComplete's animation finishes or
        // onError fires.
        SVGAParser.shareParser().decodeFromURL(URL(url), object : SVGAParser.ParseCompletion {
            override fun onComplete(videoItem: SVGAVideoEntity) {
                if (!isAttachedToWindow) return
                // The callback is replaced for every gift, and only onFinished advances the queue;
                // after detach, it leaves the queue for the next attach.
                svgaImageView.callback = object : SVGACallback {
                    override fun onFinished() {
                        if (!isAttachedToWindow) return
                        playingNext()
                    }

                    override fun onPause() {

                    }

                    override fun onRepeat() {

                    }

                    override fun onStep(frame: Int, percentage: Double) {

                    }
                }
                svgaImageView.setVideoItem(videoItem)
                svgaImageView.startAnimation()
            }

            // A decode failure skips the gift, but only while the view is attached.
            override fun onError() {
                if (!isAttachedToWindow) return
                playingNext()
            }
        })
    }

}
