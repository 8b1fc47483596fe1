/*
 * Shows one received voice message: a duration label whose end padding grows with the length, a
 * voice icon, and a download spinner. playAudio downloads the file, starts playback of the local
 * copy and records that path in bindingUrl. While the view is attached it watches the shared
 * audioPlayingIdx and shows the matching icon frame, but only when bindingUrl equals
 * audioPlayingUrl. Detaching from the window stops playback.
 */
package melnovio.tenacity.tas.content

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import melnovio.tenacity.tas.R
import core.audioPlayingIdx
import core.audioPlayingUrl
import core.getDp
import core.getLifecycleOwner
import core.requireDownloadFile
import core.startPlayAudio
import core.stopPlayAudio

class ReceiverVoiceMessageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val voiceImage by lazy { findViewById<ImageView>(R.id.voiceImage) }
    private val voiceDuration by lazy { findViewById<TextView>(R.id.voiceDuration) }
    private val downloadLoading by lazy { findViewById<View>(R.id.downloadLoading) }
    val voiceLayout by lazy { findViewById<View>(R.id.voiceLayout) }
    private var bindingUrl:String? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.receiver_voice_message_view, this, true)
    }

    fun bind(duration: Int) {
        // A duration of 5 gives the text "5''".
        voiceDuration.text = duration.toString() + "''"
        // The end padding is getDp(16) plus getDp(2) for each unit of duration, so a longer
        // message draws a wider bubble.
        voiceDuration.setPaddingRelative(0,getDp(4), getDp(16) + duration * getDp(2),getDp(6))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // In the layout editor preview there is no playback to observe, so the observer is
        // skipped.
        if (isInEditMode) return
        val lifecycleOwner = getLifecycleOwner()
        // The observer is tied to the lifecycle owner's lifecycle, and a new one is added on each
        // attach.
        audioPlayingIdx.observe(lifecycleOwner) {
            if (bindingUrl == audioPlayingUrl){
                voiceImage.setImageResource(
                    when (it) {
                        0 -> R.mipmap.receiver_voice_1
                        1 -> R.mipmap.receiver_voice_2
                        else -> R.mipmap.receiver_voice_3
                    }
                )
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Playback is stopped on detach without checking whether this view's file is the one
        // playing.
        stopPlayAudio()
    }

    fun playAudio(url: String) {
        // INVISIBLE rather than GONE keeps the icon's space, so the layout stays put while the
        // spinner shows.
        voiceImage.visibility = INVISIBLE
        downloadLoading.visibility = VISIBLE
        requireDownloadFile(url){
            // The download can finish after the view has been detached, and then the UI and
            // playback steps are skipped.
            if (!isAttachedToWindow) return@requireDownloadFile
            downloadLoading.visibility = GONE
            voiceImage.visibility = VISIBLE
            startPlayAudio(it?.absolutePath)
            // The local file path is stored rather than the url, since that is what startPlayAudio
            // received and what audioPlayingUrl is compared with.
            bindingUrl = it?.absolutePath
        }
    }
}
