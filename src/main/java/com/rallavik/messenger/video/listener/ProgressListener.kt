package com.rallavik.messenger.video.listener

/**
 * Told how far a video conversion has got, in percent (0..100).
 */
interface ProgressListener {
    fun onProgress(f: Float)
}
