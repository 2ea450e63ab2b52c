package com.rallavik.messenger.video

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.util.Log
import com.rallavik.messenger.utils.ChatUtils
import com.orhanobut.logger.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object VideoSlimmer {

    /**
     * Copies the source video to the destination path when it is no larger than 10 MB,
     * otherwise starts a VideoCompressTask with a size and bitrate chosen from the source resolution.
     * Start, progress and result are reported to the CompressionListener.
     *
     * @see CompressionListener
     * @see VideoCompressTask
     */
    fun compress(srcVideoPath: String, destVideoPath: String, listener: CompressionListener): VideoCompressTask {

        val bitrate: Int
        val task = VideoCompressTask(listener)
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(srcVideoPath)
        val s_width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val s_height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        val s_bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
        findFrameRate(srcVideoPath)

        val duration = java.lang.Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
        retriever.release()
        Log.i("VideoSlimmer", "" + ChatUtils.formatDurationDhms(duration))
        val file: File
        val fileSize: Long
        file = File(srcVideoPath)
        fileSize = file.length()
        // files up to 10 MB are copied without compression
        if (fileSize <= 10485760) {
            try {
                copyFile(File(srcVideoPath), File(destVideoPath))
                listener.onSuccess(File(destVideoPath))
                Logger.i("VideoSlimmer", "onCompressionNotNecessary")
            } catch (e: IOException) {
                e.printStackTrace()
                Logger.e("VideoSlimmer", "copyFile" + e.message)
                listener.onFinished(false)
            }

        } else {
            // Output sizes by tier. Up to 320x180, the size grows by 2 and the source bitrate is
            // kept, e.g. 320x180 becomes 322x182. Up to 640x360, the size doubles at 450000, e.g.
            // 640x360 becomes 1280x720. Up to 720x720, the size grows by 2 and the source bitrate
            // is kept. Up to 1280x720, the size halves at 450000, e.g. 1280x720 becomes 640x360.
            // Anything larger is encoded at 400x720 at 2160000. A source that reports no bitrate
            // keeps its average one, the file's bits over its duration.
            if (s_width.toInt() <= 320 && s_height.toInt() <= 180) {
                Logger.i("VideoSlimmer", "convertVideo 1 320 * 180")
                // The argument order must match the casts in VideoCompressTask.doInBackground.
                task.execute(srcVideoPath, destVideoPath, s_width.toInt() + 2, s_height.toInt() + 2, s_bitrate?.toInt() ?: (fileSize * 8000 / duration).toInt())
            } else if (s_width.toInt() <= 640 && s_height.toInt() <= 360) {
                bitrate = 450000
                Logger.i("VideoSlimmer", "convertVideo 2 640 * 360")
                task.execute(srcVideoPath, destVideoPath, s_width.toInt() * 2, s_height.toInt() * 2, bitrate)
            } else if (s_width.toInt() <= 1280 && s_height.toInt() <= 720) {
                if (s_width.toInt() <= 720 && s_height.toInt() <= 720) {
                    Logger.i("VideoSlimmer", "convertVideo 3 720 * 720")
                    task.execute(srcVideoPath, destVideoPath, s_width.toInt() + 2, s_height.toInt() + 2, s_bitrate?.toInt() ?: (fileSize * 8000 / duration).toInt())
                } else {
                    bitrate = 450000
                    Logger.i("VideoSlimmer", "convertVideo 4 1280 * 720")
                    task.execute(srcVideoPath, destVideoPath, s_width.toInt() / 2, s_height.toInt() / 2, bitrate)
                }
            } else if (s_width.toInt() <= 1920 && s_height.toInt() <= 1080) {
                bitrate = 2160000
                Logger.i("VideoSlimmer", "convertVideo 5")
                task.execute(srcVideoPath, destVideoPath, 400, 720, bitrate)
            } else {
                bitrate = 2160000
                Logger.i("VideoSlimmer", "convertVideo 6")
                task.execute(srcVideoPath, destVideoPath, 400, 720, bitrate)
            }
        }


        // When the file was only copied, the returned task has not been started.
        return task
    }

    /**
     * Reads the frame rate of the src video from its video tracks.
     *
     * @param path Src file path
     * @return The frame rate of a video, 24 if no video track reports one
     * @see MediaExtractor
     */
    private fun findFrameRate(path: String): Int {
        val mediaExtractor = MediaExtractor()
        // The default of 24 applies when no video track reports KEY_FRAME_RATE. If several video
        // tracks report one, the last one wins.
        var frameRate = 24 //default
        try {
            mediaExtractor.setDataSource(path)
            val countTracks = mediaExtractor.trackCount
            for (i in 0 until countTracks) {
                val format = mediaExtractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME)
                if (mime!!.startsWith("video/")) {
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE)
                        Log.i("VideoSlimmer", "convertVideo 3 $frameRate")
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // The extractor is released in finally, so it is freed even when setDataSource fails.
            mediaExtractor.release()
        }
        return frameRate
    }

    @Throws(FileNotFoundException::class)
    private fun copyFile(src: File, dst: File) {
        val inFileChannel = FileInputStream(src).channel
        val outFileChannel = try {
            FileOutputStream(dst).channel
        } catch (e: FileNotFoundException) {
            inFileChannel.close()
            throw e
        }
        try {
            // A single transferTo call covers the whole source from offset 0. Errors during the
            // transfer are logged and rethrown, so the caller reports failure.
            inFileChannel.transferTo(0, inFileChannel.size(), outFileChannel)
        } catch (ex: Exception) {
            Logger.e("VideoSlimmer", "copyFile${ex.message}")
            throw ex as? IOException ?: IOException(ex)
        } finally {
            inFileChannel.close()
            outFileChannel.close()
        }

    }

    /**
     * onSuccess comes only from the copy path. onStart and onProgress come only from
     * VideoCompressTask; onFinished also reports a failed copy.
     */
    interface CompressionListener {
        fun onStart()

        fun onSuccess(file: File)

        fun onFinished(succeeded: Boolean)

        fun onProgress(f: Float)
    }
}
