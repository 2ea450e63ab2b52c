/*
 * Records five seconds of microphone audio through a pitch shifter into a temporary file and then
 * plays it back. The dispatcher runs on its own thread and feeds each buffer to its processors in
 * the order they were added. After 5000 ms, a main-thread handler runs AudioPlaybackRunnable,
 * which stops the dispatcher and plays the file.
 */
package com.rallavik.messenger.application

import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.rallavik.messenger.R
import com.rallavik.messenger.utils.ChatUtils
import be.tarsos.dsp.PitchShifter
import be.tarsos.dsp.io.android.AudioDispatcherFactory
import be.tarsos.dsp.writer.WriterProcessor
import java.io.RandomAccessFile

class EmptyActivity : AppCompatActivity() {

    private val bufferSize = 2048
    private val factor = 0.8
    private val sampleRate = 44100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)
        val tmpAudioPath = ChatUtils.helpers.createAudioFile()
        // Captures at 44100 Hz in 2048-sample buffers. The overlap passed to PitchShifter is half the
        // buffer: 2048 / 2 = 1024 samples.
        val dispatcher = AudioDispatcherFactory.fromDefaultMicrophone(sampleRate, bufferSize, 16)
        val recordWriter = WriterProcessor(dispatcher.getFormat(), RandomAccessFile(tmpAudioPath.absolutePath, "rw"))
        // The pitch shifter is added before the writer, so the file receives shifted samples
        // rather than the raw input.
        dispatcher.addAudioProcessor(PitchShifter(factor, sampleRate.toDouble(), bufferSize, bufferSize / 2))
        dispatcher.addAudioProcessor(recordWriter)
        Thread(dispatcher, "Audio Dispatcher").start()
        Handler().postDelayed(AudioPlaybackRunnable(dispatcher, tmpAudioPath), 5 * 1000.toLong())
    }
}
