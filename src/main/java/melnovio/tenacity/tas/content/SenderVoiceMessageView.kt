/*
 * Shows a sent voice message whose duration label widens with its length, and plays its audio on
 * request. playAudio fetches remote URLs before playing, then starts playback and records the
 * played path in bindingUrl. While attached, the view watches audioPlayingIdx and changes its icon
 * frame only when audioPlayingUrl equals bindingUrl. Detaching stops playback.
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
import core.lifecycleOwner
import core.requireDownloadFile
import core.startPlayAudio
import core.stopPlayAudio

class SenderVoiceMessageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    
    private val voiceImage by lazy { findViewById<ImageView>(R.id.voiceImage) }
    private val voiceDuration by lazy { findViewById<TextView>(R.id.voiceDuration) }
    private val downloadLoading by lazy { findViewById<View>(R.id.downloadLoading) }
    val voiceLayout by lazy { findViewById<View>(R.id.voiceLayout) }
    
    init {
        LayoutInflater.from(context).inflate(R.layout.sender_voice_message_view, this, true)
    }
    
    /**
     * Holds the path last passed to startPlayAudio. It stays null until playAudio runs, so an
     * unplayed view never matches the playing URL.
     */
    private var bindingUrl: String? = null
    fun bind(duration: Int) {
        voiceDuration.text = "${duration}''"
        // The start padding grows 2dp per unit of duration on top of a 16dp base. For example, a
        // duration of 5 gives 16 + 2·5 = 26dp.
        voiceDuration.setPaddingRelative(
            getDp(16) + getDp(2) * duration, getDp(4), 0, getDp(6)
        )
    }
    
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Skips observing inside the layout editor, which has no running lifecycle.
        if (isInEditMode) return
        
        val lifecycleOwner = lifecycleOwner
        audioPlayingIdx.observe(lifecycleOwner) {
            // Only the view that started the current playback animates; other items keep their
            // current frame. Index 0 selects frame 1, index 1 selects frame 2, and any other value
            // selects frame 3.
            if (bindingUrl == audioPlayingUrl) {
                voiceImage.setImageResource(
                    when (it) {
                        0 -> R.mipmap.sender_voice_1
                        1 -> R.mipmap.sender_voice_2
                        else -> R.mipmap.sender_voice_3
                    }
                )
            }
        }
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopPlayAudio()
    }
    
    fun playAudio(url: String) {
        // Any URL starting with "http", including https, goes through the download path. Anything
        // else is passed straight to the player.
        if (url.startsWith("http")) {
            // Hides the icon and shows the spinner for the length of the download.
            voiceImage.visibility = View.INVISIBLE
            downloadLoading.visibility = View.VISIBLE
            requireDownloadFile(url) {
                // The download may finish after the view has left the window. Returning here means
                // playback never starts for a detached view.
                if (!isAttachedToWindow) return@requireDownloadFile
                downloadLoading.visibility = View.GONE
                voiceImage.visibility = View.VISIBLE
                startPlayAudio(it?.absolutePath)
                // Stores the local file path rather than the remote URL, because that path is what
                // was handed to startPlayAudio.
                bindingUrl = it?.absolutePath
            }
        } else {
            startPlayAudio(url)
            bindingUrl = url
        }
    }
}
