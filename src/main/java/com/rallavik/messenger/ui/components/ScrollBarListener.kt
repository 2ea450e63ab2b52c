package com.rallavik.messenger.ui.components

/**
 * Told by PeekThroughImageView when a finger is held on it and when it is lifted (the read-once
 * fragments reveal and hide the image with it).
 */
interface ScrollBarListener {
    fun onTouchHeld()
    fun onTouchReleased()
}
