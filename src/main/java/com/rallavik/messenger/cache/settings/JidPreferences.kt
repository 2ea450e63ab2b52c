package com.rallavik.messenger.cache.settings

/** The stored settings of one contact (a jid_info row). */
class JidPreferences(val jid: String, val useDissuasion: Boolean, val muted: Boolean, val ringtone: String, val privacy: Int) {
    fun isMuted(): Boolean = muted
}
