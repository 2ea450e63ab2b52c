/*
 * Wraps a ValueAnimator running from 0 to 1 and forwards its lifecycle to one TimerListener:
 * animation start becomes onStart, each frame update becomes onProgress, and both end and cancel
 * become onFinish. Until setListener is called, the callbacks go to a no-op listener.
 */
package com.rallavik.multimedia.presentation.editor.crop.animation

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.os.Build
import android.view.animation.Interpolator

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class AnimatorTimer(interpolator: Interpolator) : Timer, Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    private val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    /**
     * The no-op default lets animator callbacks arrive before setListener without null checks.
     */
    private var listener: TimerListener = AnimatorNoOpListener()

    init {
        // Registering this object for both lifecycle and update events routes everything through
        // the overrides below.
        animator.addListener(this)
        animator.addUpdateListener(this)
        animator.interpolator = interpolator
    }

    override fun start(duration: Long) {
        // Zero is kept as given; only a negative duration falls back to the default, so start(-1)
        // runs for 150 ms.
        if (duration >= 0L) {
            animator.duration = duration
        } else {
            animator.duration = defaultDuration.toLong()
        }
        animator.start()
    }

    override fun onAnimationCancel(animation: Animator) {
        listener.onFinish()
    }

    override fun onAnimationEnd(animation: Animator) {
        listener.onFinish()
    }

    override fun onAnimationRepeat(animation: Animator) {
        // do nothing
    }

    override fun onAnimationStart(animation: Animator) {
        listener.onStart()
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // animatedFraction is the interpolated fraction of the current frame, so listeners get
        // eased progress.
        listener.onProgress(animation.animatedFraction)
    }

    override fun cancel() {
        animator.cancel()
    }

    override fun setListener(animatorListener: TimerListener) {
        listener = animatorListener
    }

    companion object {

        private var defaultDuration = 150
    }

    private class AnimatorNoOpListener : TimerListener {

        override fun onStart() {}

        override fun onFinish() {}

        override fun onProgress(progress: Float) {}
    }
}
