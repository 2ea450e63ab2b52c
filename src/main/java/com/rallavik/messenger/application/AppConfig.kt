package com.rallavik.messenger.application

import android.content.Context

/**
 * The app's switches kept in the general preferences; isEnabled reads the passcode switch, which the
 * passcode settings show on while a passcode is stored.
 */
class AppConfig private constructor() {

    fun isEnabled(default: Boolean): Boolean =
        ApplicationSingleton.getAppContext().getSharedPreferences("Pref_generales", Context.MODE_PRIVATE)
            .getString("passcode_hash", null)?.isNotEmpty() ?: default

    companion object {
        private val INSTANCE = AppConfig()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
