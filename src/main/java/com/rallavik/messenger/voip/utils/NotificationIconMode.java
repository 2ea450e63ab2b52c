/*
 * Three modes for a notification icon: enable it, hide it, or disable it.
 */
package com.rallavik.messenger.voip.utils;

public enum NotificationIconMode {
    ENABLE_ICON,
    HIDE_ICON,
    DISABLE_ICON;
}
