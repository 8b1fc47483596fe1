/*
 * Records microphone audio to a file and plays one audio URL at a time, and reports both to the UI
 * through LiveData. startAudioRecord records AAC audio in an MPEG-4 container under files/upload,
 * for at most 60 seconds. stopAudioRecord(true) publishes the file and its length in seconds as a
 * one-shot value. startPlayAudio works as a toggle: the same URL stops playback, and any other URL
 * replaces it and starts a loop that cycles audioPlayingIdx until stopPlayAudio clears
 * mediaPlayer. These functions set LiveData values directly, so they must run on the main thread.
 */
package core

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.lifecycle.MutableLiveData
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Set only after the recorder has started, and cleared on every stop.
 */
private var audioRecordingFile: File? = null

private var mediaRecorder: MediaRecorder? = null

/**
 * Set to the pair and then straight back to null, so only observers active at that moment get the
 * pair, and later subscribers see null.
 */
val mediaRecordOutput = MutableLiveData<Pair<File, Int>?>()

val audioRecording = MutableLiveData<Boolean>()


private var audioUITask: Job? = null

private var playingAudioUrl: String? = null

internal var mediaPlayer: MediaPlayer? = null

/**
 * The animation frame: 0, 1 and 2 during playback, and 2 when idle.
 */
val audioPlayingIdx = MutableLiveData<Int>()


val audioPlayingUrl get() = playingAudioUrl


/**
 * Wall-clock start time in milliseconds, used for the duration, and 0 when idle.
 */
internal var startRecordTs = 0L

fun startAudioRecord() {
    // Discards any recording still running without publishing its file.
    stopAudioRecord(false)
    val recorder = MediaRecorder()
    recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    val dir = File(appCtx.filesDir, "upload").also { it.mkdirs() }
    val audioFile = File(dir, "audio_record_${System.currentTimeMillis()}.aac")
    recorder.setOutputFile(audioFile.absolutePath)
    // A 60-second cap; when it is hit, the info listener below stops the recording and publishes
    // the file.
    recorder.setMaxDuration(60 * 1000)
    recorder.setOnInfoListener { _, what, _ ->
        when (what) {
            // Recording stopped at the duration limit: publish the file and its length in seconds
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> {
                launch(appScope, Dispatchers.Main) {
                    // Publishes the file once and clears the recorder state, so a later stop
                    // publishes nothing more.
                    if (mediaRecorder === recorder) stopAudioRecord(true)
                }
            }
        }
    }
    recorder.setOnErrorListener { _, _, _ ->
        stopAudioRecord(false)
        tip("音频录制失败")
    }
    // If prepare or start throws, the recorder is released and the shared state is left untouched,
    // so nothing is marked as recording.
    try {
        recorder.prepare()
        recorder.start()
    } catch (e: Throwable) {
        recorder.release()
        throw e
    }
    audioRecordingFile = audioFile
    startRecordTs = System.currentTimeMillis()
    audioRecording.value = true
    mediaRecorder = recorder
}

fun stopAudioRecord(output: Boolean) {
    mediaRecorder?.apply {
        // MediaRecorder.stop throws when called too soon after start, so errors are swallowed to
        // let release and the state reset still run.
        try {
            stop()
        } catch (e: Throwable) {
        }
        try {
            release()
        } catch (e: Throwable) {
        }
    }
    mediaRecorder = null
    if (output && audioRecordingFile != null) {
        // The duration in seconds is truncated, for example a start at 10000 and a stop at 15900
        // give 5.
        mediaRecordOutput.value = (audioRecordingFile!!) to ((System.currentTimeMillis() - startRecordTs) / 1000).toInt()
        mediaRecordOutput.value = null
    }
    audioRecordingFile = null
    startRecordTs = 0
    audioRecording.value = false
}

fun startPlayAudio(url: String?) {
    if (url.isNullOrEmpty()) {
        return
    }
    audioPlayingIdx.value = 2
    // The URL is compared before stopPlayAudio clears playingAudioUrl, so a second call with the
    // same URL only stops playback.
    val urlSame = url == playingAudioUrl
    stopPlayAudio()
    if (urlSame) {
        return
    }
    playingAudioUrl = url
    mediaPlayer = MediaPlayer().apply {
        setDataSource(url)
        setOnErrorListener { _, _, _ ->
            stopPlayAudio()
            audioPlayingIdx.value = 2
            // Returning true marks the error as handled, so MediaPlayer does not call the
            // completion listener as well.
            true
        }
        setOnCompletionListener {
            stopPlayAudio()
            audioPlayingIdx.value = 2
        }
        setOnPreparedListener {
            it.start()
            audioUITask?.cancel()
            audioUITask = launch(appScope, Dispatchers.Main) {
                // Starting at 2 makes the frames run 2, 0, 1, 2 and so on, one every 600 ms.
                var i = 2
                audioPlayingIdx.value = i
                while (mediaPlayer != null) {
                    audioPlayingIdx.value = (i++) % 3
                    delay(600)
                }
                audioPlayingIdx.value = 2
            }
        }
        prepareAsync()
    }
}

fun stopPlayAudio() {
    mediaPlayer?.let {
        try {
            it.stop()
            it.reset()
            it.release()
        } catch (e: Throwable) {
        }
    }
    audioUITask?.cancel()
    playingAudioUrl = null
    mediaPlayer = null
    audioPlayingIdx.value = 2
}
