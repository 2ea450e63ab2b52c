/*
 * Declares the per-contact settings contract keyed by jid: string values read back through
 * getters, a whole JidPreferences record, a count and an integer flag, plus two setters that take
 * a RallavikChat instead of a jid.
 */
package com.rallavik.messenger.cache

import com.rallavik.messenger.cache.settings.JidPreferences
import com.rallavik.messenger.chat.model.RallavikChat

/** The per-contact settings (jid_info): channel, ringtone, mute, privacy, nickname. */
interface ChatSettingsStore {
    fun getChatKey(contactJid: String): String
    fun setChatKey(contactJid: String, channel: String)
    fun setChatTitle(contactJid: String, ringtonePath: String)
    fun getChatTitle(contactJid: String): String
    fun setChatState(rallavikChat: RallavikChat, i: Int)
    fun getChatRecord(jid: String): JidPreferences
    fun setChatCount(jid: String, count: Int)
    fun getChatFlag(jid: String): Int
    fun setChatFlag(rallavikChat: RallavikChat, z: Boolean)
    fun setChatName(jid: String, nick: String)
}
