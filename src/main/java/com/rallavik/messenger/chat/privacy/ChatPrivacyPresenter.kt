package com.rallavik.messenger.chat.privacy

import android.net.Uri

/**
 * Privacy settings of one chat: the alias contact ("dissuasion"), the access code and the
 * contact's ringtone.
 */
interface ChatPrivacyPresenter {
    fun start()
    fun onStop()
    fun onResume()
    fun onClose()
    fun saveAccessCode(jid: String, accessCode: String)
    fun saveRingtone()
    fun setRingtone(ringtone: Uri)
    fun loadContact(jid: String)
    fun saveContact(enabled: Boolean, name: String, phone: String, email: String, photo: ByteArray?, contactJid: String)
    fun takePhoto()
    fun pickPhoto()
}
