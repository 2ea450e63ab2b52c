/*
 * Lower-case string identifiers for the Android and iOS client platforms.
 */
package com.rallavik.messenger.chat.model

object PlatformType {
    const val ANDROID = "android"
    const val IOS = "ios"
}
