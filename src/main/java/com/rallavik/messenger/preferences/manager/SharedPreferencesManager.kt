package com.rallavik.messenger.preferences.manager

import com.rallavik.messenger.preferences.GeneralPreferences

/** The app's preferences under the name the start-up code uses. */
typealias SharedPreferencesManager = GeneralPreferences
