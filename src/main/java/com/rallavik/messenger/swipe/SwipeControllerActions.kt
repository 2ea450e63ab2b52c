package com.rallavik.messenger.swipe

/**
 * Told by SwipeController which adapter position was swiped far enough to reply to.
 */
interface SwipeControllerActions {
    fun onSwiped(position: Int)
}
