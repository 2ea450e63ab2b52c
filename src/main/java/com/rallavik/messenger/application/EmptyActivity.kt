package com.rallavik.messenger.application

import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.rallavik.messenger.R
import com.rallavik.messenger.utils.ChatUtils
import e.a.a.d_2
import java.io.RandomAccessFile

class EmptyActivity : AppCompatActivity() {

    private val bufferSize = 2048
    private val factor = 0.8
    private val sampleRate = 44100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)
        val tmpAudioPath = ChatUtils.helpers.createAudioFile()
        // Captures at 44100 Hz in 2048-sample buffers. The overlap passed to d_2 is half the
        // buffer: 2048 / 2 = 1024 samples.
        val dispatcher = e.a.a.e.d.b.a(sampleRate, bufferSize, 16)
        val recordWriter = e.a.a.h.b(dispatcher.a(), RandomAccessFile(tmpAudioPath.absolutePath, "rw"))
        dispatcher.a(d_2(factor, sampleRate.toDouble(), bufferSize, bufferSize / 2))
        dispatcher.a(recordWriter)
        // Audio is processed on its own thread. After 5000 ms the main thread plays the file that
        // was written.
        Thread(dispatcher, "Audio Dispatcher").start()
        Handler().postDelayed(AudioPlaybackRunnable(dispatcher, tmpAudioPath), 5 * 1000.toLong())
    }
}
