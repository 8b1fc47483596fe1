/*
 * Plays a looping waiting sound and a repeating vibration while the stream is waiting and the user
 * is not the sender. Any other status stops both. The one MediaPlayer and the one Vibrator are
 * kept in this object. That lets a later process call stop what an earlier call started. Each
 * start is first gated by ignore() and then by the device ringer mode in requireRinger.
 */
package melnovio.tenacity.tas.content.stream

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.StreamStatus
import melnovio.tenacity.tas.selfInfo
import core.appCtx
import core.isAppBackground

object StreamPreparingMedia {

    private const val modeMp3 = 1

    private const val modeVibrate = 2

    private var waitingMediaPlayer: MediaPlayer? = null

    private var vibrator: Vibrator? = null

    fun process(selfSender: Boolean?, streamStatus: StreamStatus?) {
        // A null status or any non-waiting status goes to the stop branch. A null selfSender
        // starts nothing but also stops nothing.
        if (streamStatus?.callStatus == STREAM_STATUS_WAITING) {
            if (selfSender == false)
                startPlayWaitingMp3()
            if (selfSender == false)
                startVibrate()
        } else {
            stopPlayWaitingMp3()
            stopVibrate()
        }
    }

    /**
     * Returns true, suppressing sound and vibration, only when the app is in the background and
     * the user's gender is not 2. If the gender is 2, or the app is in the foreground, both are
     * allowed.
     */
    private fun ignore(): Boolean {
        val isFemale = selfInfo?.gender != null && selfInfo?.gender == 2
        return !(isFemale || !isAppBackground)
    }

    private fun startPlayWaitingMp3() {
        if (ignore()) return

        // Releases any player already running, so at most one waiting sound plays at a time.
        stopPlayWaitingMp3()

        requireRinger(modeMp3) {
            try {
                MediaPlayer().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build()
                    )
                    // The resource descriptor is closed right after setDataSource; the player
                    // reads from the offset and length it was given.
                    appCtx.resources.openRawResourceFd(R.raw.stream_wait).apply {
                        setDataSource(this.fileDescriptor, this.startOffset, this.length)
                        close()
                    }
                    // Looping keeps the sound going until stopPlayWaitingMp3 stops and releases
                    // it.
                    isLooping = true
                    setVolume(0.3f, 0.3f)
                    prepare()
                    start()
                    // The player is stored only after prepare and start have returned without
                    // throwing.
                    waitingMediaPlayer = this
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                stopPlayWaitingMp3()
            }
        }
    }

    /**
     * Does nothing if no player is stored. Otherwise it stops the player if it is playing and
     * releases it in every case.
     */
    private fun stopPlayWaitingMp3() {
        waitingMediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
            waitingMediaPlayer = null
        }
    }

    private fun startVibrate() {
        if (ignore()) return

        requireRinger(modeVibrate) {
            vibrator = appCtx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // The waveform is off for 1000 ms and then on for 2000 ms. Repeat index 0 loops the
            // whole pattern until cancel is called.
            val pattern = longArrayOf(1000, 2000)
            val repeat = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, repeat))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(pattern, repeat)
            }
        }
    }

    /**
     * Cancels only the vibrator this object started and then forgets it.
     */
    private fun stopVibrate() {
        if (vibrator != null) {
            vibrator?.cancel()
            vibrator = null
        }
    }

    /**
     * Runs callback only if the current ringer mode allows the requested mode. Normal ringer with
     * vibrate off allows modeMp3 only. Vibrate ringer allows modeVibrate only. Silent allows
     * neither. So in vibrate mode, process starts the vibration but no sound.
     */
    private fun requireRinger(mode: Int, callback: () -> Unit) {
        val audioManager = (appCtx.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        @Suppress("DEPRECATION")
        val vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION)
        val ringerMode = audioManager.ringerMode
        // Normal ringer with vibration enabled allows both sound and vibration
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL && vibrateSetting == AudioManager.VIBRATE_SETTING_ON) {
            callback()
            return
        }
        when (ringerMode) {
            AudioManager.RINGER_MODE_NORMAL ->
                if (mode == modeMp3)
                    callback()
            AudioManager.RINGER_MODE_SILENT -> {
            }
            AudioManager.RINGER_MODE_VIBRATE ->
                if (mode == modeVibrate)
                    callback()
        }
    }
}
