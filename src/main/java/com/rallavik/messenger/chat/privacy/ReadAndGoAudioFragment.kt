/*
 * Plays an encrypted audio attachment inside the read-and-go screen. When showFile is called, the
 * file is decrypted with CryptoHelper and the plaintext is written to a temporary file. That file
 * is prepared on the shared AudioController, fed into the wave view, and sizes the seek bar and a
 * wave progress animator. The play button switches between playAudio and pauseAudio according to
 * AudioController.isPlaying. playAudio installs a PlaybackListener whose callbacks post UI changes
 * to the main looper and track the paused and stopped flags. The host must implement
 * FragmentCreatedListener, because onViewCreated registers this fragment through bindView before
 * any file arrives. The listener is cleared in onDetach and the temporary file is deleted in
 * onDestroy.
 */
package com.rallavik.messenger.chat.privacy

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rallavik.messenger.R
import com.rallavik.messenger.chat.media.AudioController
import com.rallavik.messenger.chat.model.Attachment
import com.rallavik.messenger.crypto.CryptoHelper
import com.rallavik.messenger.utils2.makeGone
import rm.com.audiowave.AudioWaveView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

class ReadAndGoAudioFragment : Fragment(), AttachmentView {
    private  var seekBar: SeekBar? = null
    private var playButton: FloatingActionButton? = null
    private  var progressBar: ProgressBar? = null
    private var listener: FragmentCreatedListener? = null
    private  var timeView: TextView? = null
    private var waveView: AudioWaveView? = null
    private  var animator: ObjectAnimator? = null
    /**
     * Tells onPlaybackStarted whether to resume the wave animator or start it from zero; it
     * becomes true on pause and false again on completion.
     */
    private var paused = false
        private var stopped = false
        private val handler: Handler = Handler()
        /**
         * Holds the decrypted audio on disk for the life of the fragment; onDestroy deletes it.
         */
        private var tempAudioFile: File? = null

        override fun onAttach(context: Context) {
            super.onAttach(context)
            if (context is FragmentCreatedListener) {
                listener = context
            } else {
                // A host that does not implement the interface fails here at attach time rather
                // than later in onViewCreated.
                throw RuntimeException("$context must implement OnFragmentCreatedListener")
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // AudioController is an object, so one player is shared; registering it as an observer
            // lets it react to this fragment's lifecycle events.
            lifecycle.addObserver(AudioController)
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val view = inflater.inflate(R.layout.fragment_media_playback, container, false)
            waveView = view.findViewById(R.id.wave)
            seekBar = view.findViewById(R.id.seekBar)
            playButton = view.findViewById(R.id.button_play)
            // This ProgressBar belongs to the host activity's layout, not this fragment's, so
            // hideLoading hides the activity's spinner.
            progressBar = activity?.findViewById(R.id.progressBar)
            val duration: TextView = view.findViewById(R.id.length_text_view)
            timeView = view.findViewById(R.id.current_progress)
            // Set up button click listeners
            playButton?.setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View) {
                    // The choice follows the controller's live state rather than the local paused
                    // or stopped flags.
                    if (!AudioController.isPlaying()) {
                        playAudio()
                    } else {
                        pauseAudio()
                    }
                }
            })


            return view
        }

        override fun onDetach() {
            super.onDetach()
            // Stop receiving playback callbacks
            AudioController.setListener(null)
            listener = null
        }

        override fun onDestroy() {
            super.onDestroy()
            tempAudioFile?.delete()
            tempAudioFile = null
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            if (listener != null && listener != null) {
                // Registers this fragment with the presenter through the host; only after this can
                // the presenter deliver the file through showFile.
                listener!!.bindView(this)
            }
        }

        override fun hideLoading() {
            Handler(Looper.getMainLooper()).post {
                playButton?.show()
                seekBar?.makeGone()
                progressBar?.makeGone()
            }
        }

        override fun showLoading() {
            Handler(Looper.getMainLooper()).post {
                playButton?.hide()
                seekBar?.makeGone()
            }
        }

    @SuppressLint("ObjectAnimatorBinding")
    private fun decryptAndPrepare(file: File, key: String) {
            // The whole decrypted file is held in memory as one byte array before it is written
            // out.
            val bytes = CryptoHelper.decryptFile(file, key)
            // Create a temporary file
            val tempFile: File
            try {
                tempFile = File.createTempFile("audio", null)
                tempAudioFile = tempFile

                // Write the decrypted bytes to the temporary file
                FileOutputStream(tempFile.absolutePath).use { fos ->
                    fos.write(bytes)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // If the temporary file cannot be written, the method returns before the player,
                // wave view and seek bar are prepared.
                return
            }

            AudioController.preparePlayer(tempFile)
            AudioController.setPlaybackSpeed(1f)
            try {
                // Reads back the plaintext just written, so the wave view is drawn from the same
                // bytes the player will play.
                val bytes = readFileBytes(tempFile.path)
                waveView?.setRawData(bytes)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // The view updates are posted to the main looper, so decryptAndPrepare can run on any
            // thread.
            Handler(Looper.getMainLooper()).post {
                // Animates the wave's progress linearly from 0 to 100 over the clip length in
                // milliseconds; for a 30000 ms clip it reaches 50 after 15 s of uninterrupted
                // playback.
                animator = ObjectAnimator.ofFloat(waveView, "progress", 0f, 100f);
                animator?.apply {
                    duration = AudioController.getDuration().toLong()
                    interpolator = LinearInterpolator()
                }
                seekBar?.max =
                    AudioController.getDuration()
                seekBar?.progress = 0
            }
        }

        override fun showFile(file: File, password: String) {
            decryptAndPrepare(file, password)
        }

        @Throws(IOException::class)
        private fun readFileBytes(filePath: String?): ByteArray {
            val bos = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var bytesRead: Int
            FileInputStream(filePath).use { fis ->
                while ((fis.read(buffer).also { bytesRead = it }) != -1) {
                    bos.write(buffer, 0, bytesRead)
                }
            }
            return bos.toByteArray()
        }
        override fun showAttachment(attachment: Attachment) {
        }

        override fun showText(text: String) {
        }

        private fun playAudio() {
            // A new listener object is installed on each play press, replacing the previous one on
            // the shared controller.
            AudioController.setListener(object : AudioController.PlaybackListener{
                override fun onPlaybackStarted() {
                    Handler(Looper.getMainLooper()).post {
                        playButton?.setImageResource(R.drawable.pause_audio)
                        if (!paused) {
                            animator?.start()
                        } else {
                            animator?.resume()
                        }
                    }
                }

                override fun onPlaybackPaused() {
                    Handler(Looper.getMainLooper()).post {
                        playButton?.setImageResource(R.drawable.play_audio)
                    }
                    paused = true
                    handler.removeCallbacksAndMessages(null)
                    animator?.pause()
                }

                override fun onProgressChanged(progress: Float, duration: Int) {
                    Handler(Looper.getMainLooper()).post {
                        seekBar?.progress = progress.toInt()
                        // Formats the controller's position as mm:ss; for example 125000 ms gives
                        // 2 minutes and 125 % 60 = 5 seconds, shown as "02:05".
                        val currentMin = TimeUnit.MILLISECONDS.toMinutes(
                            AudioController.getCurrentPosition().toLong()
                        )
                        val currentSec = TimeUnit.MILLISECONDS.toSeconds(
                            AudioController.getCurrentPosition().toLong()
                        ) % 60
                        timeView?.text = String.format(
                            "%02d:%02d", currentMin, currentSec
                        )
                    }
                }

                override fun onPlaybackCompleted() {
                    Handler(Looper.getMainLooper()).post {// Ensure this block runs on the main thread
                        playButton?.setImageResource(R.drawable.play_audio)
                        seekBar?.progress = 0
                        timeView?.text = "00:00"
                    }
                    // Resetting paused means the next onPlaybackStarted calls start on the
                    // animator, so the wave redraws from zero instead of resuming.
                    stopped = true
                    paused = false
                }
            })
            // The listener is set before playback starts so that the first onPlaybackStarted
            // reaches it.
            AudioController.startPlayback()
        }

        private fun pauseAudio() {
            AudioController.pausePlayback()
        }

        companion object {
            fun newInstance(): ReadAndGoAudioFragment {
                return ReadAndGoAudioFragment()
            }
        }
    }
