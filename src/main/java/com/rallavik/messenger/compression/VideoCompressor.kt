/*
 * Compresses a video file into a new MP4 through VideoSlimmer and reports the result to a single
 * registered listener. compressFile announces the temp file and then starts compression. The
 * compression callbacks forward either the output file or a failure message.
 */
package com.rallavik.messenger.compression

import android.util.Log
import com.rallavik.messenger.utils.ChatUtils
import com.rallavik.messenger.video.VideoSlimmer
import java.io.File
import java.net.URISyntaxException

class VideoCompressor {

    interface CompressionListener {
        fun onTempFileReady(tempFile: File)
        fun onCompressionFinished(compressedFile: File?)
        fun onCompressionFailed(error: String)
    }

    private var compressionListener: CompressionListener? = null

    fun setCompressionListener(compressionListener: CompressionListener) {
        this.compressionListener = compressionListener
    }

    /**
     * A missing or empty file is ignored without any listener callback.
     */
    fun compressFile(tempFile: File) {
        if (tempFile.exists() && tempFile.length() > 0) {
            compressionListener?.onTempFileReady(tempFile)
            startCompression(tempFile.absolutePath)
        }
    }

    private fun startCompression(sourcePath: String) {
        try {
            var newFile = ChatUtils.helper.createMp4File()
            // The listener is read when each callback runs, so one set later still receives
            // results; with none set, every report is dropped.
            VideoSlimmer.compress(sourcePath, newFile.path, object : VideoSlimmer.CompressionListener {
                override fun onStart() {
                    Log.i("VideoCompressor", "onStartVideoCompress ")
                }

                // Both this and onFinished can call onCompressionFinished: here it forwards the
                // File that VideoSlimmer passes, and there it forwards newFile.
                override fun onSuccess(srcPath: File) {
                    compressionListener?.onCompressionFinished(srcPath)
                }

                override fun onFinished(isCompressed: Boolean) {
                    Log.i("VideoCompressor", "onFinishVideoCompress " + isCompressed)
                    if (isCompressed) {
                        compressionListener?.onCompressionFinished(newFile)
                    } else {
                        compressionListener?.onCompressionFailed("Compression  Failed")
                    }
                }

                override fun onProgress(percent: Float) {
                    Log.i("VideoCompressor", "onProgressVideoCompress --> $percent")
                }
            })
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
    }

}
