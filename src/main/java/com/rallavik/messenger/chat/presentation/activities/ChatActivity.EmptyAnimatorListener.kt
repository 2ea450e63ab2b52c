/*
 * Animator listener whose four callbacks do nothing. It can be passed where an API requires a
 * listener but no animation events need handling.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.animation.Animator

class EmptyAnimatorListener : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) { }
    override fun onAnimationEnd(animation: Animator) { }
    override fun onAnimationRepeat(animation: Animator) { }
    override fun onAnimationStart(animation: Animator) { }
}
