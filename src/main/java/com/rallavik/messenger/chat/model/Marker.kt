/*
 * Integer codes for the two marker kinds, received and displayed.
 */
package com.rallavik.messenger.chat.model

object Marker {
    const val RECEIVED_MARKER = 1
    const val DISPLAYED_MARKER = 17

}
