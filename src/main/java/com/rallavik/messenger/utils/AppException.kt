/*
 * Base exception type with a nested SilentException subtype; neither sets a message.
 */
package com.rallavik.messenger.utils

open class AppException : Exception() {
    class SilentException : AppException() {
        companion object
    }
}
