package com.rallavik.messenger.chat.media

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import com.rallavik.messenger.call.notification.NotificationHelper
import com.rallavik.messenger.utils.JobSchedulerHelper
import java.io.File
import java.io.IOException

/**
 * A singleton that controls the playback of audios with a media player
 * and their recording with a media recorder, and observes the lifecycle
 * to pause and release the player
 */
object AudioController : LifecycleObserver {
    /**
     * A no-argument Handler binds to the Looper of the thread that first touches this object.
     */
    private var handler  = Handler()

    @get:JvmName("player")
    var player: MediaPlayer? = null
    private var recorder: MediaRecorder ?= null
    private var progress = 0
    private var playbackSpeed = 0f
    private var listener: PlaybackListener?= null
    private var playing = false
    /**
     * One shared instance, because removeCallbacks only cancels this same Runnable.
     */
    private val progressTask: Runnable = ProgressTask

    private object ProgressTask : Runnable {
        override fun run() {
            updateProgress()
        }
    }

    private object CompletionListener : MediaPlayer.OnCompletionListener{
        override fun onCompletion(player: MediaPlayer?) {
            handler.removeCallbacks(progressTask)
            listener?.onPlaybackCompleted()
        }
    }

    private fun updateProgress() {
        val duration = player?.duration ?: 0
        // With no player or a zero duration nothing is posted, so the update loop ends.
        if (duration > 0) {
            val position = player?.currentPosition ?: 0
            // Integer percent, e.g. position 1500 of 6000 ms gives 25.
            progress = position * 100 / duration
            // Reschedules itself every 100 ms until 100 percent is reached.
            if (progress < 100) {
                handler.postDelayed(progressTask, 100)
            } else {
                NotificationHelper.cancelTransferNotification()
            }
            listener?.let {
                if (it != null) {
                    listener?.onProgressChanged(progress.toFloat(), position)
                }
            }
        }
    }

    interface PlaybackListener {
       fun onProgressChanged(value: Float, position: Int)
       fun onPlaybackCompleted()
       fun onPlaybackStarted()
       fun onPlaybackPaused()
    }

    /**
     * @return current position of the player object (in milliseconds)
     * */
    fun getCurrentPosition() = player?.currentPosition ?: 0

    /**
     * @return duration of the player object (in milliseconds)
     * */
    fun getDuration() = player?.duration ?: 0

    /**
     * Get instance of the player
     * @return instance of the media player
     * */
    fun getPlayer() = player

    /**
     * @return whether the media player is running or not
     * */
    fun isPlaying() = if(playing && player != null) player?.isPlaying!! else false

    /**
     * Stops and resets the player
     * */
    fun stopPlayer() {
        // Unlike release, this neither notifies the listener nor cancels the progress task or job.
        if (player != null) {
            player!!.stop()
            player!!.reset()
            player!!.release()
            player = null
        }
    }

    /**
     * Seeks the player back by 2000 milliseconds
     * when the current position is past 4000 milliseconds
     * */
    fun seekBack() {
        if (player != null) {
            val position = player!!.currentPosition
            // Seeks only past 4000 ms, so the new position stays above 2000 ms, e.g. 5000 becomes
            // 3000.
            if (position > 4000) {
                player!!.seekTo(position - 2000)
            }
        }
    }

    /**
     * Starts the playback of the player, updates the progress every 100 milliseconds
     * and schedules a background job for the audio player
     * */
    fun startPlayback() {
       try {

            // Set before start so that completion always stops the progress updates.
            player?.setOnCompletionListener(CompletionListener)
           player?.duration

           player?.setVolume(1.0f,1.0f)
           isVolumeAudible(ApplicationSingleton.instance)
           player?.start()
           // isPlaying also needs the player itself to report playing.
           playing = true
           listener?.onPlaybackStarted()
           // Playback params need API 23 or later.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             // The default speed of 0 leaves the playback params untouched.
             playbackSpeed.takeIf {  playbackSpeed > 0}?.let {
                    player?.let { p -> p.playbackParams = p.playbackParams.setSpeed(playbackSpeed) }
             }
           }
           // The first update comes after 100 ms; updateProgress then reschedules itself.
           handler.postDelayed(progressTask, 100)
           JobSchedulerHelper.scheduleAudioJob(ApplicationSingleton.instance.applicationContext)
       } catch (ie: IllegalArgumentException) {
             // Failures are only logged, and callers are not told.
             Log.i("AudioController", "${ie.printStackTrace()}")
       } catch (ie: IOException) {
            Log.i("AudioController", "${ie.printStackTrace()}")
       } catch (ie: java.lang.IllegalStateException) {
            Log.i("AudioController", "${ie.message}", ie)
       } catch (ie: SecurityException) {
            Log.i("AudioController", "${ie.printStackTrace()}")
       }
    }

    /**
     * A {@link LifecycleObserver} callback that releases the player
     * when the observed lifecycle is destroyed
     * */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onEnterBackground() {
        release()
    }

    /**
     * Stops and releases the player object and notifies the listener
     * */
    fun release() {
        // After release the player is null, so preparePlayer must run before the next playback.
        if (player != null) {
            player!!.stop()
            player!!.release()
            player = null
        }
        listener?.onPlaybackPaused()
        NotificationHelper.cancelTransferNotification()
        handler.removeCallbacks(progressTask)
        // Same job id that pausePlayback cancels.
        JobSchedulerHelper.cancelJob(4)
        playing = false
    }

    /**
     * pauses the player if it is playing
     * */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        player?.let {
            // Only pauses a player that is actually playing, so the listener is not told twice.
            if (isPlaying()) {
                pausePlayback()
            }
        }
    }

    /**
     * pauses the player and notify the listener
     * */
    fun pausePlayback() {
        if (player != null) {
            player!!.pause()
        }
        listener?.onPlaybackPaused()
        NotificationHelper.cancelTransferNotification()
        handler.removeCallbacks(progressTask)
        JobSchedulerHelper.cancelJob(4)
        playing = false
    }

    /**
     * Prepares the player object with the needed audio file
     * @param file : audio file to be played
     * */
    fun preparePlayer(file: File){
        // MediaPlayer.create returns an already prepared player, or null on failure.
        player = MediaPlayer.create(ApplicationSingleton.instance,
            Uri.parse("file://" + file.absolutePath))
    }

    /**
     * Starts recording into the given file
     * and sets up all the needed recording params
     * */
    fun startRecording(mAudioPath: File) {

        // MediaRecorder needs this order: source, then format, then file and encoder, then
        // prepare.
        recorder = MediaRecorder()
        recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder?.setOutputFile(mAudioPath.absolutePath)
        recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // Mono AAC at 44.1 kHz and 192 kbps.
        recorder?.setAudioChannels(1)
        recorder?.setAudioSamplingRate(44100)
        recorder?.setAudioEncodingBitRate(192000)
        try {
            recorder?.prepare()
            recorder?.start()
        } catch (e: IOException) {
            Log.e("AudioController", "prepare() failed")
        }
    }

    /**
     * Stops the recorder
     * */
    fun stopRecording() {
        // MediaRecorder.stop throws a RuntimeException if nothing valid was recorded, and it is
        // not caught here; the recorder is released either way.
        try {
            recorder?.stop()
        } finally {
            recorder?.reset()
            recorder?.release()
            recorder = null
        }
    }

    /**
     * Sets the {@link PlaybackListener} notified of playback events
     * @param l
     * */
    fun setListener(l: PlaybackListener?) {
        // Passing null stops all playback callbacks.
        listener = l
    }

    /**
     * Returns true if the device's music volume is not muted,
     * otherwise shows a toast and returns false
     * */
    private fun isVolumeAudible(context: Context): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume: Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Only a music stream volume of exactly zero counts as muted.
        if (currentVolume == 0) {
            Toast.makeText(context, context.getString(R.string.AudioRecorderControllerVolumeDevice),
                Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Set the playback speed of the media player
     * @param playbackSpeed : playback speed
     * */
    fun setPlaybackSpeed(playbackSpeed: Float) {
        // Stored only; it takes effect at the next startPlayback.
        this.playbackSpeed = playbackSpeed
    }
}
