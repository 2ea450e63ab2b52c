/*
 * Turns NumberPicker positions into labels for a lifetime picker. Position 0 shows the infinite
 * text, and positions 1 to 6 show ChatUtils.formatRelativeTime of 30, 60, 120, 180, 240 and 300.
 * Any other position gives an empty string.
 */
package com.rallavik.messenger.settings.presentation.views.fragments

import com.rallavik.messenger.R
import com.rallavik.messenger.application.ApplicationSingleton
import android.widget.NumberPicker
import com.rallavik.messenger.utils.ChatUtils

internal object LifetimeFormatter : NumberPicker.Formatter{
    override fun format(value: Int): String? {
        when (value) {
            0 -> return ApplicationSingleton.context.getString(R.string.PasscodePreferenceFragmentMessageLifetimeInfinite)
            1 -> return ChatUtils.formatRelativeTime(30)
            2 -> return ChatUtils.formatRelativeTime(60)
            3 -> return ChatUtils.formatRelativeTime(120)
            4 -> return ChatUtils.formatRelativeTime(180)
            5 -> return ChatUtils.formatRelativeTime(240)
            6 -> return ChatUtils.formatRelativeTime(300)
        }
        return  ""
    }
}
