/*
 * Every non-zero status is a distinct power of two, so several combine with bitwise or and are
 * tested with and; NO_STATUS is zero.
 */
package com.rallavik.messenger.chat.model

object MessageStatus {
    const val NO_STATUS = 0
    const val STORED = 1
    const val WAIT_TO_BE_SENT = 2
    const val SENT = 4
    const val RECEIVED = 8
    const val DISPLAYED = 16
    const val IS_COMPLETED = 32
    const val ERROR = 64

    const val IN_PROGRESS = 128
    const val OPENED = 512
    const val PENDING_MARKER_RECEIVED = 1024
    const val PENDING_MARKER_DISPLAYED = 2048
    const val MARKER_RECEIVED_SENT = 4096
    const val MARKER_DISPLAYED_SENT = 8192
    const val COMPRESSING = 16384
}
