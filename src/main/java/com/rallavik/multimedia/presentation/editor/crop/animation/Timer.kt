package com.rallavik.multimedia.presentation.editor.crop.animation

/** A 0 to 1 progress run over a duration, reported to a TimerListener. */
interface Timer {
    fun start(duration: Long)
    fun cancel()
    fun setListener(animatorListener: TimerListener)
}
