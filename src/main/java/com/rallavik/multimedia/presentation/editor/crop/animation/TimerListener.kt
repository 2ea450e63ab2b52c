/*
 * Callbacks for one Timer run: start, each 0 to 1 progress, finish.
 */
package com.rallavik.multimedia.presentation.editor.crop.animation

interface TimerListener {
    fun onStart()
    fun onFinish()
    fun onProgress(progress: Float)
}
