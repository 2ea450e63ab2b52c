package com.rallavik.messenger.video

import android.os.AsyncTask
import com.rallavik.messenger.video.VideoSlimmer.CompressionListener
import com.rallavik.messenger.video.listener.ProgressListener

/**
 * VideoCompressTask task for compressing video in background thread
 * Uses {@link VideoConverter} to compress the video.
 *
 * @see AsyncTask
 */
class VideoCompressTask(private val listener: CompressionListener) : AsyncTask<Any, Float, Boolean>() {

    override fun onPostExecute(result: Boolean) {
        deliverResult(result)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // onPreExecute runs on the main thread before doInBackground starts.
        listener.onStart()
    }

    override fun onProgressUpdate(vararg percent: Float?) {
        super.onProgressUpdate(percent[0])
        // Only the first published value is forwarded, and a null value is skipped.
        percent[0]?.let { listener.onProgress(it) }
    }

    /**
     * Background task to compress the video
     * @param paths -> source path, destination path, width, height and bitrate of the output
     */
    override fun doInBackground(vararg paths: Any?): Boolean {
        val videoConverter = VideoConverter()
        // The arguments are positional: source path, destination path, width, height, bitrate. A
        // different order or type makes these casts throw.
        val srcPath = paths[0] as String
        val destPath = paths[1] as String
        val srcWidth = paths[2] as Int
        val scrHeight = paths[3] as Int
        val bitrate = paths[4] as Int
        return videoConverter.convert(srcPath, destPath, srcWidth, scrHeight, bitrate, object : ProgressListener {
            override fun onProgress(f: Float) {
                publishProgress(f)
            }
        })
    }

    /**
     * Method to deliver the result to main thread
     * @param result -> Boolean value with true => if compression happened OK
     * @see CompressionListener
     */
    protected fun deliverResult(result: Boolean) {
        // Called from onPostExecute, so onFinished reaches the listener on the main thread.
        super.onPostExecute(result)
        if (result) {
            listener.onFinished(true)
        } else {
            listener.onFinished(false)
        }
    }
}
