/*
 * A bottom-sheet dialog that shows the current user's profile, records a voice clip, plays it back
 * and hands it on. Tapping start asks for the microphone permission and then calls the shared
 * recording helpers. The shared `audioRecording` flag drives the button visibility and a seconds
 * counter. Each finished clip arrives through `mediaRecordOutput` as a file and a duration and is
 * kept in `output`. Submit copies that pair into the companion's `outputAudio` and dismisses the
 * sheet, and tearing down the view stops both the recording and the single `MediaPlayer`.
 */
package melnovio.tenacity.tas.content

import android.Manifest
import android.app.Dialog
import android.content.res.ColorStateList
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.self
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import core.drawable
import core.AppTheme
import core.asyncLoad
import core.audioRecording
import core.circleCrop
import core.getColorInt
import core.getDp
import core.mediaRecordOutput
import core.requirePermissions
import core.screenHeight
import core.screenWidth
import core.setupClickListener
import core.startAudioRecord
import core.stopAudioRecord
import core.systemWindowInsetsTop
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Instances come from `take()` and are shown with `display()`, and results are read from
 * `outputAudio` rather than returned.
 */
class PopAudioRecord : BottomSheetDialogFragment() {
    /**
     * Each lazy lookup runs only once, on first access, and keeps its result, null included. These
     * fields must therefore first be read after `onCreateView` has returned a view.
     */
    private val close: ImageView? by lazy { view?.findViewById(R.id.close) }
    private val startRecord: TextView? by lazy { view?.findViewById(R.id.startRecord) }
    private val stopRecord: TextView? by lazy { view?.findViewById(R.id.stopRecord) }
    private val voiceDuration: TextView? by lazy { view?.findViewById(R.id.voiceDuration) }
    private val voiceImage: ImageView? by lazy { view?.findViewById(R.id.voiceImage) }
    private val downloadLoading: View? by lazy { view?.findViewById(R.id.downloadLoading) }
    private val voiceLayout: View? by lazy { view?.findViewById(R.id.voiceLayout) }

    private val avatar: ImageView? by lazy { view?.findViewById(R.id.avatar) }
    private val name: TextView? by lazy { view?.findViewById(R.id.name) }
    private val info2: TextView? by lazy { view?.findViewById(R.id.info2) }
    private val userId: TextView? by lazy { view?.findViewById(R.id.userId) }
    private val submit: TextView? by lazy { view?.findViewById(R.id.submit) }
    /**
     * Drives the playback icon animation while `mediaPlayer` is non-null.
     */
    private var audioUITask: Job? = null
    /**
     * Counts displayed seconds while `audioRecording` is true.
     */
    private var fakeTimeTask: Job? = null
    /**
     * The latest recorded file and its duration in seconds. It stays null until a recording
     * finishes, and playback and submit do nothing useful before then.
     */
    private var output: Pair<File, Int>? = null
    /**
     * A null manager is ignored. Showing is skipped once state is saved, because `show` would
     * throw after `onSaveInstanceState`.
     */
    fun display(fm: FragmentManager?) {
        if (fm == null) return
        if (!fm.isStateSaved) show(fm, javaClass.simpleName)
    }

    /**
     * Screen height minus 10dp and the top inset: with 2000 px, 10dp = 30 px and an inset of 80 px
     * this gives 1890 px. Both the window and the sheet's peek use it, so the sheet opens at that
     * full height.
     */
    private fun getPeekHeight(): Int {
        val dp10 = getDp(10)
        return (screenHeight - dp10 - systemWindowInsetsTop)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setLayout(screenWidth, getPeekHeight())
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setWindowAnimations(R.style.Dialog_BottomRising)
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)
    }

    /**
     * By `onStart` the content view sits inside the sheet's `FrameLayout` container, so the
     * behavior can be found and its peek height set.
     */
    override fun onStart() {
        super.onStart()
        (view?.parent as FrameLayout?)?.let {
            BottomSheetBehavior.from(it).peekHeight = getPeekHeight()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.pop_audio_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        close?.setupClickListener {
            dismissAllowingStateLoss()
        }
        self.observe(viewLifecycleOwner) {
            name?.text = it?.nickName
            userId?.text = "ID: ${it?.roomNo}"
            avatar?.asyncLoad(
                url = it?.profilePicture,
                width = getDp(60),
                height = getDp(60),
                transformation = circleCrop
            )
        }
        // `info2` is made `INVISIBLE` rather than `GONE`, so its space stays reserved and the
        // layout does not jump when it appears during recording.
        submit?.visibility = View.GONE
        info2?.visibility = View.INVISIBLE
        stopRecord?.visibility = View.GONE
        // Any recording in progress is stopped with the same `false` flag used on submit and
        // teardown before the permission request. Recording starts only after the permission
        // callback runs.
        startRecord?.setupClickListener {
            stopAudioRecord(false)
            (activity ?: return@setupClickListener).requirePermissions(
                listOf(Manifest.permission.RECORD_AUDIO),
                "构建语音条功能需要您授权【麦克风】才能正常使用。"
            ){
                startAudioRecord()
            }
        }
        stopRecord?.setupClickListener {
            stopAudioRecord(true)
        }
        // A non-null `mediaPlayer` means playback is preparing or running, so a tap toggles it
        // off; otherwise playback starts from the recorded file.
        voiceLayout?.setupClickListener {
            output?.first?.let {
                if (mediaPlayer != null) {
                    stopPlayAudio()
                } else {
                    startPlayAudio(it.absolutePath)
                }
            }
        }
        submit?.setupClickListener {
            stopAudioRecord(false)
            outputAudio.value = output
            dismissAllowingStateLoss()
        }
        // Null emissions are ignored. Start padding grows by 2dp per second to widen the voice
        // bubble: a 10-second clip gets 16dp + 20dp = 36dp.
        mediaRecordOutput.observe(viewLifecycleOwner) {
            it ?: return@observe
            output = it
            submit?.visibility = View.VISIBLE
            startRecord?.text = "重新录制"
            val duration = it.second
            voiceDuration?.text = "${duration}''"
            voiceDuration?.setPaddingRelative(
                getDp(16) + duration * getDp(2),
                getDp(4),
                0,
                getDp(6)
            )
        }
        // Every change cancels the previous counter, so at most one counting loop runs at a time.
        audioRecording.observe(viewLifecycleOwner){
            fakeTimeTask?.cancel()
            if(it){
                // Counts the recording seconds and stops the recording after 60 seconds
                fakeTimeTask = lifecycleScope.launch(Dispatchers.Main) {
                    var seconds = 0
                    // The count is shown before each one-second wait, so "1''" appears at once.
                    // After the 60th second is shown and waited out, recording is stopped with
                    // `true`, the same flag the stop button uses.
                    while (audioRecording.value == true){
                        voiceDuration?.text = "${++seconds}''"
                        voiceDuration?.setPaddingRelative(
                            getDp(16) + seconds * getDp(2),
                            getDp(4),
                            0,
                            getDp(6)
                        )
                        delay(1000)
                        if (seconds >= 60){
                            stopAudioRecord(true)
                            break
                        }
                    }
                }
            }
            // Start and stop buttons swap places, and submit is hidden during recording. It
            // returns only when a new output arrives.
            startRecord?.visibility = if (!it) View.VISIBLE else View.GONE
            stopRecord?.visibility = if (it) View.VISIBLE else View.GONE
            if (it) submit?.visibility = View.GONE
            downloadLoading?.visibility = if (it) View.VISIBLE else View.GONE
            info2?.visibility = if (it) View.VISIBLE else View.INVISIBLE
            voiceImage?.visibility = if (it) View.INVISIBLE else View.VISIBLE
        }

        // Background and text colors follow the light or dark theme flag, read once when the view
        // is created.
        view.setBackgroundResource(
            if (AppTheme.appThemeLight) R.drawable.z_ffffff_10_top
            else R.drawable.z_151515_10_top
        )
        view.findViewById<TextView>(R.id.loadingText)?.setTextColor(
            if (AppTheme.appThemeLight) getColorInt("#101418")
            else getColorInt("#E9E9E9")
        )
        close?.imageTintList = ColorStateList.valueOf(
            if (AppTheme.appThemeLight) getColorInt("#101418")
            else getColorInt("#E9E9E9")
        )
        view.findViewById<TextView>(R.id.info).setTextColor(
            if (AppTheme.appThemeLight) getColorInt("#566470")
            else getColorInt("#AAAAAA")
        )
        info2?.setTextColor(
            if (AppTheme.appThemeLight) getColorInt("#566470")
            else getColorInt("#AAAAAA")
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Any recording in progress and any playback are stopped when the view goes away.
        stopAudioRecord(false)
        stopPlayAudio()
    }

    /**
     * Non-null from `startPlayAudio` until `stopPlayAudio`. It is the only playing flag used by
     * the toggle and the animation loop.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Preparation is asynchronous and playback begins in the prepared listener. Error and
     * completion both end in `stopPlayAudio`. Returning true from the error listener marks the
     * error handled, so `MediaPlayer` does not also call the completion listener.
     */
    private fun startPlayAudio(url: String?) {
        if (url.isNullOrEmpty()) return
        val mediaPlayer = MediaPlayer()
        mediaPlayer.setDataSource(url)
        mediaPlayer.setOnErrorListener { mp, what, extra ->
            stopPlayAudio()
            true
        }
        mediaPlayer.setOnCompletionListener {
            stopPlayAudio()
        }
        mediaPlayer.setOnPreparedListener {
            it.start()
        }
        mediaPlayer.prepareAsync()
        this.mediaPlayer = mediaPlayer
        audioUITask?.cancel()
        // Cycles the three icon frames every 600 ms while a player exists: frame 0 shows image 1,
        // frame 1 image 2, frame 2 image 3, and frame 3 image 1 again. When the loop ends, the
        // icon settles on the third frame.
        audioUITask = lifecycleScope.launch(Dispatchers.Main) {
            var frame = 0
            while (this@PopAudioRecord.mediaPlayer != null) {
                voiceImage?.setImageResource(
                    when (frame % 3) {
                        0 -> {
                            R.mipmap.sender_voice_1
                        }
                        1 -> {
                            R.mipmap.sender_voice_2
                        }
                        else -> {
                            R.mipmap.sender_voice_3
                        }
                    }
                )
                frame++
                delay(600)
            }
            voiceImage?.setImageResource(R.mipmap.sender_voice_3)
        }
    }

    /**
     * Does nothing when no player exists, so repeated calls from completion, error, toggle and
     * teardown are harmless. `stop` and `release` are each wrapped, so a failing `stop` still lets
     * `release` run.
     */
    private fun stopPlayAudio() {
        mediaPlayer?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
            audioUITask?.cancel()
            voiceImage?.setImageResource(R.mipmap.sender_voice_3)
            mediaPlayer = null
        }
    }

    /**
     * `outputAudio` belongs to the class, not to an instance, so it outlives each dialog and is
     * shared by all of them.
     */
    companion object {
        val outputAudio: MutableLiveData<Pair<File, Int>?> = MutableLiveData()
        fun take() = PopAudioRecord()
    }
}
